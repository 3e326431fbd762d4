package com.telletro.infra.harness.toolkit.gate;

import com.telletro.infra.harness.toolkit.ToolDefinition;

import java.util.Map;

/**
 * 一次工具调用的结构化描述，传入 {@link ToolGate#evaluate}。
 *
 * @param toolName    实际执行的工具名
 * @param definition  工具定义
 * @param args        方法参数 Map
 * @param toolCallId  本次调用的 ID
 * @param context     当前 session 的执行上下文
 */
public record ToolInvocation(
    String toolName,
    ToolDefinition definition,
    Map<String, Object> args,
    String toolCallId,
    Object context
) {
}
