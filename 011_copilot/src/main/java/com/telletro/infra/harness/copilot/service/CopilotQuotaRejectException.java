/*
 * Unchecked exception that carries only a message, used to refuse copilot work when quota is not
 * met.
 */
package com.telletro.infra.harness.copilot.service;

/**
 * 配额未满足时拒绝 Agent 工作的异常。
 */
public class CopilotQuotaRejectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CopilotQuotaRejectException(String message) {
        super(message);
    }
}
