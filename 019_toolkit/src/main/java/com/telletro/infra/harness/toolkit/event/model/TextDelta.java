/*
 * Non-terminal stream event carrying one piece of answer text and its sequence index.
 */
package com.telletro.infra.harness.toolkit.event.model;

/**
 * 文本片段
 *
 * @param index 片段序号
 */
public record TextDelta(String content, int index) implements LlmEvent {
    @Override
    public boolean isTerminal() {
        return false;
    }
}
