/*
 * Closed set of events emitted by one LLM stream; isTerminal marks the events that end it.
 */
package com.telletro.infra.harness.toolkit.event.model;

/** LLM 流 Sealed 接口 */
public sealed interface LlmEvent
        permits TextDelta, ThinkingDelta, ToolCallDelta, UsageReport, StreamError, StreamCompleted {

    boolean isTerminal();
}
