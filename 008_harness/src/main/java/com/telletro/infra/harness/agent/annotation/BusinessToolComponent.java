package com.telletro.infra.harness.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 业务工具组件注解，标注在业务工具类上，使其成为 Spring Bean 并可被 Agent 引用。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface BusinessToolComponent {
    /**
     * 工具名称，用于 Agent 配置中绑定业务工具。
     */
    String value();
}
