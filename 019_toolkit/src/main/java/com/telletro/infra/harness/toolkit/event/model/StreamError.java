/*
 * Terminal stream event carrying an error code and a message.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record StreamError(String code, String message) implements LlmEvent {
    @Override
    public boolean isTerminal() {
        return true;
    }
}
