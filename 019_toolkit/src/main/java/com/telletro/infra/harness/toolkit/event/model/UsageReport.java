/*
 * Token usage counts; isTerminal returns true, so it counts as an end-of-stream event.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record UsageReport(int promptTokens, int completionTokens, int totalTokens) implements LlmEvent {
    @Override
    public boolean isTerminal() {
        return true;
    }
}
