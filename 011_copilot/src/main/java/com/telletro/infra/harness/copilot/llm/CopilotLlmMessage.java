/*
 * Models one chat message in the tool-calling format and serializes it with Jackson: NON_NULL
 * inclusion drops unset fields, and JsonProperty writes toolCallId and toolCalls under snake_case
 * keys. Static factories fill in role and content for each role. An assistant message carries
 * ToolCall entries, each wrapping a Function, and a later tool message refers back to one of them
 * by putting that call's id in toolCallId.
 */
package com.telletro.infra.harness.copilot.llm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * content is typed Object so it can hold a non-string value, although every factory here sets a
 * String.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CopilotLlmMessage {
    /**
     * 角色：system、user、assistant、tool
     */
    private String role;

    /**
     * 消息内容
     */
    private Object content;

    /**
     * 名称
     */
    private String name;

    /**
     * 工具调用 ID（当 role 为 "tool" 时使用）
     */
    @JsonProperty("tool_call_id")
    private String toolCallId;

    /**
     * 工具调用列表（当 role 为 "assistant" 且包含工具调用时）
     */
    @JsonProperty("tool_calls")
    private List<ToolCall> toolCalls;

    /**
     * 静态工厂方法：创建系统消息
     */
    public static CopilotLlmMessage system(String content) {
        return CopilotLlmMessage.builder()
                .role("system")
                .content(content)
                .build();
    }

    /**
     * 静态工厂方法：创建用户消息
     */
    public static CopilotLlmMessage user(String content) {
        return CopilotLlmMessage.builder()
                .role("user")
                .content(content)
                .build();
    }

    /**
     * 静态工厂方法：创建助手消息
     */
    public static CopilotLlmMessage assistant(String content) {
        return CopilotLlmMessage.builder()
                .role("assistant")
                .content(content)
                .build();
    }

    /**
     * 静态工厂方法：创建带工具调用的助手消息
     */
    public static CopilotLlmMessage assistantWithTools(String content, List<ToolCall> toolCalls) {
        // If toolCalls is null, NON_NULL omits tool_calls and the result serializes exactly like a
        // plain assistant message.
        return CopilotLlmMessage.builder()
                .role("assistant")
                .content(content)
                .toolCalls(toolCalls)
                .build();
    }

    /**
     * 静态工厂方法：创建工具消息
     */
    public static CopilotLlmMessage tool(String toolCallId, String content) {
        // Sets tool_call_id but leaves name null, so NON_NULL drops it; only the builder or setter
        // can set name.
        return CopilotLlmMessage.builder()
                .role("tool")
                .toolCallId(toolCallId)
                .content(content)
                .build();
    }

    /**
     * 工具调用结构
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ToolCall {
        private String id;
        private String type;
        private Function function;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Function {
        private String name;
        /**
         * arguments holds the call's arguments as one string rather than a parsed object, so
         * callers decode it themselves.
         */
        private String arguments;
    }
}
