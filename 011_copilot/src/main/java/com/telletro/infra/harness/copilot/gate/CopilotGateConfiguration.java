/*
 * Registers fallback beans for the gate layer. DefaultToolPermissionResolver becomes the
 * ToolPermissionResolver that PermissionGate consumes, and LogToolNoticeChannel becomes the
 * ToolNoticeChannel that ToolNotificationEventListener consumes.
 */
package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.toolkit.gate.ToolPermissionResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 工具执行编排层（门控）装配。
 *
 * <p>提供默认权限判定与默认免打扰通知通道（均可按 Bean 覆盖）：</p>
 * <ul>
 *   <li>{@link DefaultToolPermissionResolver}：按请求上下文声明的已授权权限集判定；</li>
 *   <li>{@link LogToolNoticeChannel}：拒绝时的提示经日志投递。</li>
 * </ul>
 *
 * <p>各门控总开关为 Spring 配置（默认开启），见 {@code copilot.tool.gate.permission.enabled}、
 * {@code copilot.tool.gate.rule.enabled}。</p>
 */
@Configuration(proxyBeanMethods = false)
public class CopilotGateConfiguration {

    /**
     * Created only when no other ToolPermissionResolver bean exists, so an application-defined
     * resolver replaces this one without touching the gates.
     */
    @Bean
    @ConditionalOnMissingBean(ToolPermissionResolver.class)
    public ToolPermissionResolver defaultToolPermissionResolver() {
        return new DefaultToolPermissionResolver();
    }

    @Bean
    @ConditionalOnMissingBean(ToolNoticeChannel.class)
    public ToolNoticeChannel logToolNoticeChannel() {
        return new LogToolNoticeChannel();
    }
}
