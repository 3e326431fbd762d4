/*
 * Lifecycle states of a copilot task, persisted and serialised as their codes and parsed back
 * strictly by fromCode.
 */
package com.telletro.infra.harness.copilot.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * 副驾任务生命周期状态。
 *
 */
@Getter
public enum CopilotTaskStatus {

    PENDING("pending", "等待执行"),
    RUNNING("running", "执行中"),
    COMPLETED("completed", "已完成"),
    FAILED("failed", "执行失败"),
    CANCELLED("cancelled", "已取消");

    /** 持久化 status 码 */
    @JsonValue
    private final String code;
    /** 前端展示名 */
    private final String label;

    CopilotTaskStatus(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /** 按 code 解析，未知 code 抛出 {@link IllegalArgumentException}。 */
    @JsonCreator
    public static CopilotTaskStatus fromCode(String code) {
        // Matching is exact and case-sensitive; null reaches the throw because equals(null) is
        // false.
        for (CopilotTaskStatus s : values()) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        // Unlike the other code enums there is no fallback: an unknown status such as "done"
        // throws, which Jackson reports as a failure to read the value, so stored statuses must be
        // one of the five codes.
        throw new IllegalArgumentException("Unknown CopilotTaskStatus code: " + code);
    }
}
