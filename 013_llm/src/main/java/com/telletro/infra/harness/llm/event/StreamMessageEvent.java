/*
 * Application event of a stream message, listened for by SSEChannelController.
 */
package com.telletro.infra.harness.llm.event;

import org.springframework.context.ApplicationEvent;

public class StreamMessageEvent extends ApplicationEvent {

    public StreamMessageEvent(Object source) {
        super(source);
    }
}
