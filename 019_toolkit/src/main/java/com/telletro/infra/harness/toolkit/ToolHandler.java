/*
 * Defines the callback a tool implements, plus default flags that ToolExecutor reads to decide on
 * which thread and under what timeout to run it.
 */
package com.telletro.infra.harness.toolkit;

import java.util.Map;

/**
 * 工具处理器函数式接口。
 *
 * 每次调用接收参数 Map 和工具调用 ID，返回工具执行结果。
 * 非 HITL 处理器由 ToolExecutor 在虚拟线程中执行，超时由执行器统一控制。
 */
@FunctionalInterface
public interface ToolHandler {

    /**
     * 执行工具调用。
     *
     * @param args       工具参数
     * @param toolCallId 工具调用 ID
     * @return 工具执行结果
     */
    ToolCallResult execute(Map<String, Object> args, String toolCallId) throws Exception;

    /**
     * 带上下文的工具执行。默认忽略上下文。
     *
     * @param args       工具参数
     * @param toolCallId 工具调用 ID
     * @param ctx        运行时上下文
     * @return 工具执行结果
     */
    default ToolCallResult execute(Map<String, Object> args, String toolCallId, Object ctx) throws Exception {
        // ToolExecutor always calls this overload, so a handler that needs the context must
        // override it; otherwise the context is dropped here.
        return execute(args, toolCallId);
    }

    /**
     * 是否为 HITL 工具（执行前需要人工审批）。
     *
     * @return true 表示执行前需要人工审批
     */
    default boolean isHitl() {
        // Returning true makes ToolExecutor call the handler on the calling thread, with no
        // timeout.
        return false;
    }

    /**
     * HITL 工具的风险等级。
     *
     * @return 风险等级，默认 "medium"
     */
    default String hitlRiskLevel() {
        return "medium";
    }

    /**
     * 是否可中断。默认 false。
     *
     * @return 是否可被中断
     */
    default boolean isInterruptible() {
        return false;
    }
}
