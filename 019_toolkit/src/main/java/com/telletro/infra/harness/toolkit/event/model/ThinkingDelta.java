/*
 * Non-terminal event carrying one reasoning fragment with its sequence index.
 */
package com.telletro.infra.harness.toolkit.event.model;

/**
 * 思考链片段
 *
 */
public record ThinkingDelta(String thought, int index) implements LlmEvent {
    @Override
    public boolean isTerminal() {
        return false;
    }
}
