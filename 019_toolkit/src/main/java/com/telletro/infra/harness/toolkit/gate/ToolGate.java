package com.telletro.infra.harness.toolkit.gate;

/**
 * 工具执行前置门控。
 *
 * @see GateDecision
 */
public interface ToolGate {

    /**
     * 排序优先级。
     */
    int order();

    /**
     * 对一次工具调用进行判定。
     *
     * @param invocation 含工具名、定义、参数、toolCallId、执行上下文
     * @return Allow / Deny / Mutate 三选一（见 {@link GateDecision}）
     */
    GateDecision evaluate(ToolInvocation invocation);
}
