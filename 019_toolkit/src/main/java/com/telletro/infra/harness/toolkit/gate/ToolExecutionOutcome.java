/*
 * Immutable snapshot of one tool execution handed to execution listeners, carrying call details,
 * result, status, timing and optional tags. The eight-argument constructor fills tags with an
 * empty map, and the compact constructor copies any given tags into an unmodifiable map, so later
 * changes to the caller's map never show through. hasTag reads the tags leniently as booleans, and
 * isCodeModeInner is the one named tag check.
 */
package com.telletro.infra.harness.toolkit.gate;

import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolDefinition;

import java.util.Map;

/**
 * 工具执行后的结果快照。
 *
 * @param toolName    工具名
 * @param definition  工具定义
 * @param args        实际执行时的参数 Map
 * @param toolCallId  关联的工具调用 ID
 * @param context     当前 session 的执行上下文对象
 * @param result      工具执行结果
 * @param status      SUCCESS / FAILED / TIMEOUT / DENIED
 * @param elapsedMillis 本次执行耗时（毫秒）
 * @param tags        附加标记，不可变
 */
public record ToolExecutionOutcome(
    String toolName,
    ToolDefinition definition,
    Map<String, Object> args,
    String toolCallId,
    Object context,
    ToolCallResult result,
    ExecutionStatus status,
    long elapsedMillis,
    Map<String, Object> tags
) {

    /**
     * 标识该执行为 CodeMode 的内部嵌套调用。
     */
    public static final String TAG_CODE_MODE_INNER = "isCodeModeInner";

    public ToolExecutionOutcome(
        String toolName,
        ToolDefinition definition,
        Map<String, Object> args,
        String toolCallId,
        Object context,
        ToolCallResult result,
        ExecutionStatus status,
        long elapsedMillis
    ) {
        this(toolName, definition, args, toolCallId, context, result, status, elapsedMillis, Map.of());
    }

    /**
     * 规范化 tags：null 或空 → 空 Map；否则拷贝为不可变 Map。
     */
    public ToolExecutionOutcome {
        // Map.copyOf throws NullPointerException on null keys or values, so tags containing nulls
        // fail construction.
        tags = (tags == null || tags.isEmpty()) ? Map.of() : Map.copyOf(tags);
    }

    /**
     * 是否携带指定 tag 且值为 true（{@code Boolean.TRUE} 或字符串 "true"）。
     * <p>键不存在时返回 false。
     */
    public boolean hasTag(String key) {
        // The null-key guard is needed because get(null) on these immutable maps throws instead of
        // returning null.
        Object v = key == null ? null : tags.get(key);
        if (v instanceof Boolean b) return b;
        // Other values go through String.valueOf, so "TRUE" in any case counts as true, while 1 or
        // "yes" do not.
        return v != null && Boolean.parseBoolean(String.valueOf(v));
    }

    /** 是否来自 CodeMode 的内部嵌套调用。 */
    public boolean isCodeModeInner() {
        return hasTag(TAG_CODE_MODE_INNER);
    }
}
