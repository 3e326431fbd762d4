package com.telletro.infra.harness.toolkit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Command Agent 工具注解
 *
 * 标注在方法上，声明一个 Agent 可调用的工具
 * 支持 HITL 确认、风险等级标记、可中断执行
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CopilotTool {

	/**
	 * 工具名称（可选）
	 */
	String name() default "";

	/**
	 * 展示名称（可选）
	 */
	String displayName() default "";

	/**
	 * 描述（供 LLM/调用方理解）
	 */
	String description();

	/**
	 * 是否需要人工确认（HITL）
	 */
	boolean hitl() default false;

	/**
	 * 风险等级，默认 medium
	 */
	String riskLevel() default "medium";

	/**
	 * 是否允许执行中安全停止
	 */
	boolean interruptible() default false;

	/**
	 * 自定义 inputSchema 提供者名称（可选）
	 */
	String schemaProvider() default "";

	/**
	 * 是否可与其他工具并行执行。为空表示不单独声明（可由
	 * {@link CopilotToolProvider#parallelSafe()} 决定）；
	 * 显式填写 "true"/"false" 仅对当前工具生效。
	 */
	String parallelSafe() default "";

	/**
	 * 该工具结果的信任等级：internal / external。
	 * 为空表示不单独声明（可由 Provider 的 trust 决定），显式填写仅对当前工具生效。
	 */
	String trust() default "";

	/**
	 * 工具所需权限/能力 Scope（细粒度授权）。无需特殊权限的通用工具可留空。
	 */
	String[] permissions() default {};
}
