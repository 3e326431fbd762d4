/*
 * Records who started a copilot task. Jackson writes the code and reads it back through fromCode,
 * which always returns a constant.
 */
package com.telletro.infra.harness.copilot.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * 副驾任务发起方。
 *
 */
@Getter
public enum CopilotTaskSource {

    /** 用户手动提交 */
    HUMAN("human", "用户手动提交"),

    /** IM 消息触发 */
    IM("im", "IM 消息触发"),

    /** 定时任务触发 */
    SCHEDULED("scheduled", "定时任务触发"),

    /** 外部 API 调用 */
    API("api", "外部 API 调用"),;

    /** 持久化 source 码 */
    @JsonValue
    private final String code;
    /** 前端展示名 */
    private final String label;

    CopilotTaskSource(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /** 按 code 解析，未命中落到 {@link #HUMAN}。 */
    @JsonCreator
    public static CopilotTaskSource fromCode(String code) {
        // Null needs no guard: equals(null) is false for every constant, so the loop finishes and
        // the default applies.
        for (CopilotTaskSource s : values()) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        // Any unmatched code, including null or an upper-case "IM", becomes HUMAN.
        return HUMAN;
    }
}
