/*
 * Lets a tool provider skip exposing its tool set for a given context; by default every context is
 * accepted.
 */
package com.telletro.infra.harness.toolkit;

/**
 * Command Agent 工具支持检查接口
 *
 * 标注 @CopilotToolProvider 的类可选实现此接口，
 * 用于判断当前上下文是否应该暴露该工具集。默认总是暴露。
 */
public interface CopilotToolSupport {

	/**
	 * 判断当前上下文是否应该暴露该工具集
	 *
	 * @param ctx Agent 上下文
	 * @return true=暴露，false=跳过
	 */
	default boolean supports(Object ctx) {
		return true;
	}
}
