package com.telletro.infra.harness.toolkit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Command Agent 工具提供者注解
 *
 * 标注在类上，标识该 Bean 中的 @CopilotTool 方法属于同一个工具集；
 * 同时作为 Spring 组件注册该 Bean。
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface CopilotToolProvider {

	/**
	 * 所属领域（默认 copilot）
	 */
    String domain() default "copilot";

	/**
	 * 分类标签（可选，如 "sql", "bash", "file", "api"）
	 */
	String category() default "";

	/**
	 * 分类展示名称（可选，如 "搜索", "执行", "文件操作"）
	 */
	String categoryLabel() default "";

	/**
	 * 分类描述（可选）
	 */
	String categoryDesc() default "";

	/**
	 * 该工具集的工具是否整体可并行执行（默认不声明）。
	 * 设为 "true" 表示本 Provider 下所有工具都可并发；"false" 表示全部串行。
	 * 单个方法可在 @CopilotTool#parallelSafe() 覆盖本设置。
	 */
	String parallelSafe() default "";

	/**
	 * 该工具集结果的整体信任等级（internal / external）。
	 * 单个方法可在 @CopilotTool#trust() 覆盖。
	 */
	String trust() default "";

	/**
	 * 该工具集所需权限 Scope。
	 */
	String[] permissions() default {};
}
