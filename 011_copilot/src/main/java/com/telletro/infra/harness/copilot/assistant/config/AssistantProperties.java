package com.telletro.infra.harness.copilot.assistant.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * AI 助理全局配置。可在 application.yml 中通过 {@code telletro.assistant.*} 调整。
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "telletro.assistant")
public class AssistantProperties {

    /** 全局开关，默认开启。 */
    private boolean enabled = true;

    /** 规划之间的最小间隔（秒），默认 3600 = 1 小时。 */
    private int minIntervalSeconds = 3600;

    /** 每次 run 最多追加的产出项条数。 */
    private int maxItemsPerRun = 5;

    /** 每个助理最多保留的未完成任务数。 */
    private int maxOpenItems = 12;

    /** 每次 run 最多提出的问题条数。 */
    private int maxQuestionsPerRun = 5;

    /** 运行超过多少分钟未结束视为僵尸。 */
    private int staleAfterMinutes = 30;

    /** 心跳巡检轮询间隔（秒），默认 15 秒。 */
    private int pollIntervalSeconds = 15;

    /** 是否启用文本兜底，默认开启。 */
    private boolean textFallbackEnabled = true;

}
