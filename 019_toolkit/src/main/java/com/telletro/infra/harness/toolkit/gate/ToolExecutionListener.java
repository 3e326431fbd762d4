package com.telletro.infra.harness.toolkit.gate;

/**
 * 工具执行后监听器（只观察，不影响结果）。
 *
 * <p>
 * 工具执行完成后，接收这次执行的快照（{@link ToolExecutionOutcome}）。
 */
public interface ToolExecutionListener {

    /**
     * 在工具执行完成后被调用。
     *
     * @param outcome 含工具名、参数、结果、状态、耗时的快照，不可变
     */
    void afterExecution(ToolExecutionOutcome outcome);
}
