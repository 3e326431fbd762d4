/*
 * Terminal stream event carrying the assembled text, reasoning and complete tool calls; the finish
 * reason is a plain string.
 */
package com.telletro.infra.harness.toolkit.event.model;

import java.util.List;

/** 流结束 */
public record StreamCompleted(
        String finishReason,
        String fullText,
        String reasoning,
        List<ToolCallInfo> toolCalls
) implements LlmEvent {
    @Override
    public boolean isTerminal() {
        return true;
    }

    public boolean hasToolCalls() {
        // A null list and an empty list both count as having no tool calls.
        return toolCalls != null && !toolCalls.isEmpty();
    }
}
