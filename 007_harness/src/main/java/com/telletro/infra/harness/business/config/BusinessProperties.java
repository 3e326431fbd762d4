/*
 * Binds settings under the telletro.business prefix into one Spring bean: a master enabled switch
 * plus field, record and agent groups whose defaults apply to any key left unset.
 */
package com.telletro.infra.harness.business.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 业务配置中心设置模块的开关与阈值。
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "telletro.business")
public class BusinessProperties {

    private boolean enabled = true;

    /**
     * Each group is created up front, so its getter never returns null even when its whole subtree
     * is absent from configuration.
     */
    private FieldConfig field = new FieldConfig();
    private RecordConfig record = new RecordConfig();
    private AgentConfig agent = new AgentConfig();

    @Data
    public static class FieldConfig {
        /** 单个功能定义的字段数上限 */
        private int maxPerFunction = 30;
    }

    @Data
    public static class RecordConfig {
        private int defaultPageSize = 20;
        private int maxPageSize = 200;
        private int maxPerFunction = 0;
    }

    @Data
    public static class AgentConfig {
        /** 动态工具注册的硬上限 */
        private int maxDynamicTools = 80;
    }
}
