/*
 * Lists the outcome states of a single connector operation, each with a lowercase code and a
 * label, and maps a code string back to its constant.
 */
package com.telletro.infra.harness.connector.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 单次连接器操作的结果状态。
 */
@Getter
@AllArgsConstructor
public enum ExecutionStatus {

    SUCCESS("success", "成功"),
    FAILED("failed", "失败"),
    REJECTED("rejected", "已拒绝");

    private final String code;
    private final String label;

    public static ExecutionStatus of(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        // Matching trims and lowercases first, so "Rejected" finds REJECTED; null, blank or
        // unmatched input returns null rather than an exception.
        String normalized = code.trim().toLowerCase();
        for (ExecutionStatus status : values()) {
            if (status.code.equals(normalized)) {
                return status;
            }
        }
        return null;
    }
}
