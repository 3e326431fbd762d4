/*
 * Names four ways a model response stream can end.
 */
package com.telletro.infra.harness.toolkit.event.model;

public enum FinishReason {
    STOP, LENGTH, TOOL_CALL, ERROR
}
