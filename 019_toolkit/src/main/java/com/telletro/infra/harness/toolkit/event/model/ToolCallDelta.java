/*
 * Non-terminal event carrying a fragment of a tool call's JSON arguments, tagged with index, id
 * and name.
 */
package com.telletro.infra.harness.toolkit.event.model;

/**
 * 工具调用片段（JSON 增量）
 *
 */
public record ToolCallDelta(
        int index,
        String id,
        String name,
        String argsFragment
) implements LlmEvent {
    @Override
    public boolean isTerminal() {
        return false;
    }
}
