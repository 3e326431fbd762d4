/*
 * Outcome of one ReAct run: success with the final text and the iteration count, failure with an
 * error message, or cancellation.
 */
package com.telletro.infra.harness.copilot.engine.bean;

import lombok.Getter;

@Getter
public class CopilotReActResult {

    private final boolean success;
    private final boolean cancelled;
    private final String text;
    private final String error;
    private final int iterations;

    private CopilotReActResult(boolean success, boolean cancelled, String text, String error, int iterations) {
        this.success = success;
        this.cancelled = cancelled;
        this.text = text;
        this.error = error;
        this.iterations = iterations;
    }

    public static CopilotReActResult success(String text, int iterations) {
        return new CopilotReActResult(true, false, text, null, iterations);
    }

    public static CopilotReActResult failed(String error) {
        return new CopilotReActResult(false, false, null, error, 0);
    }

    public static CopilotReActResult cancelled() {
        return new CopilotReActResult(false, true, null, "任务已取消", 0);
    }
}
