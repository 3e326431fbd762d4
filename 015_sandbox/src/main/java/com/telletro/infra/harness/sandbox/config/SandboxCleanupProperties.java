/*
 * Holds the sandbox cleanup settings bound from properties under telletro.sandbox.cleanup. Unset
 * values fall back to a 30-minute idle timeout, a 5-minute check interval, 100 instances and auto
 * cleanup switched on.
 */
package com.telletro.infra.harness.sandbox.config;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The bean is registered only when telletro.sandbox.enabled equals true; if that property is
 * absent, it is left out.
 */
@Component
@Data
@ConfigurationProperties(prefix = "telletro.sandbox.cleanup")
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxCleanupProperties {

    /**
     * 沙盒 idle 超时时间
     */
    private Duration idleTimeout = Duration.ofMinutes(30);

    /**
     * 清理任务检查间隔
     */
    private Duration cleanupInterval = Duration.ofMinutes(5);

    /**
     * 最大并发沙盒数量
     */
    private int maxInstances = 100;

    /**
     * 是否开启自动清理（开关）
     */
    private boolean enableAutoCleanup = true;
}
