/*
 * Terminal state of one tool execution, as reported in ToolExecutionOutcome to listeners.
 */
package com.telletro.infra.harness.toolkit.gate;

/**
 * 工具执行的终态。
 *
 * <ul>
 *   <li>{@link #SUCCESS}：工具正常返回</li>
 *   <li>{@link #FAILED}：工具执行失败</li>
 *   <li>{@link #TIMEOUT}：工具执行超时</li>
 *   <li>{@link #DENIED}：被前置 {@link ToolGate} 否决</li>
 * </ul>
 */
public enum ExecutionStatus {
    SUCCESS,
    FAILED,
    TIMEOUT,
    DENIED
}
