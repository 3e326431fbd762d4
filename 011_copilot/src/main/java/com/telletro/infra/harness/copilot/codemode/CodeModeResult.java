/*
 * Outcome of one outer CodeMode run: how it ended, its output or error, the inner call records and
 * the elapsed time. Success depends only on the termination value. The of factory snapshots the
 * call list, so later changes to the caller's list do not alter the result.
 */
package com.telletro.infra.harness.copilot.codemode;

import java.util.List;
import java.util.Map;

/**
 * CodeMode 外层工具执行结果。
 *
 * <p>承载「终止条件 + 输出 + 错误 + 内层调用记录 + 耗时」。</p>
 *
 * <p>经 {@link #of} 构造时 {@link #calls} 非 null（无内层调用 → 空列表）；
 * {@link #output} / {@link #errorMessage} 可能为 null。</p>
 */
public record CodeModeResult(
        Termination termination,
        String output,
        String errorMessage,
        List<CodeModeInnerCall> calls,
        long elapsedMillis
) {

    /** 终止条件枚举。 */
    public enum Termination {
        /** 正常完成。 */
        COMPLETED,
        /** 脚本执行超时被终止。 */
        TIMEOUT,
        /** 内层等效工具调用次数达上限被阻断。 */
        TOOL_CALL_LIMIT,
        /** 被取消。 */
        CANCELLED,
        /** 语法错误。 */
        SYNTAX_ERROR,
        /** 运行时异常。 */
        RUNTIME_ERROR,
        /** 沙箱 / 执行基础设施故障。 */
        SANDBOX_ERROR;

        /** 是否为正常完成。 */
        public boolean isSuccess() {
            // Only COMPLETED counts as success; every other termination, including TIMEOUT and
            // TOOL_CALL_LIMIT, is a failure.
            return this == COMPLETED;
        }
    }

    /** 是否正常完成。 */
    public boolean isSuccess() {
        // A null termination throws NullPointerException here, because the canonical constructor
        // does not check it.
        return termination.isSuccess();
    }

    /** 内层等效工具调用次数 = 调用记录条数。 */
    public int toolCallCount() {
        // The null check covers results built with the constructor directly, which skips the of
        // factory.
        return calls == null ? 0 : calls.size();
    }

    /** 组装结果；{@code calls} 为 null 或空时归为空列表，否则取不可变副本。 */
    public static CodeModeResult of(Termination termination, String output, String errorMessage,
                                    List<CodeModeInnerCall> calls, long elapsedMillis) {
        // List.copyOf also throws NullPointerException if the caller's list holds a null element.
        List<CodeModeInnerCall> snapshot = calls == null || calls.isEmpty() ? List.of() : List.copyOf(calls);
        return new CodeModeResult(termination, output, errorMessage, snapshot, elapsedMillis);
    }

    /** 调用记录转事件 data 列表（保持顺序）。 */
    public List<Map<String, Object>> callsEventData() {
        return CodeModeInnerCall.toEventData(calls);
    }
}
