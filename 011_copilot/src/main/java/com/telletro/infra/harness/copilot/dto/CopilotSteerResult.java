/*
 * Wraps a steering delivery outcome as a fixed string code produced only by these factories.
 */
package com.telletro.infra.harness.copilot.dto;

/** Copilot 运行时补指令投递结果。 */
public record CopilotSteerResult(String outcome) {

    public static CopilotSteerResult accepted() {
        return new CopilotSteerResult("accepted");
    }

    public static CopilotSteerResult notRunning() {
        return new CopilotSteerResult("not_running");
    }

    public static CopilotSteerResult full() {
        return new CopilotSteerResult("full");
    }

    public static CopilotSteerResult rejected() {
        return new CopilotSteerResult("rejected");
    }

    public static CopilotSteerResult queuedOnOwner() {
        return new CopilotSteerResult("queued_on_owner");
    }

    public static CopilotSteerResult orgMismatch() {
        return new CopilotSteerResult("org_mismatch");
    }

    /**
     * A direct accept and a queue on the owner both count as success. The not_running, full,
     * rejected and org_mismatch outcomes do not.
     */
    public boolean isSuccess() {
        return "accepted".equals(outcome) || "queued_on_owner".equals(outcome);
    }
}
