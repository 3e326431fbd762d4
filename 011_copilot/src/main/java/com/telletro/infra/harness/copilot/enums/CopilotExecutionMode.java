/*
 * Three run modes, written by Jackson as their codes and parsed through fromCode, which never
 * returns null.
 */
package com.telletro.infra.harness.copilot.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/** 运行模式 */
@Getter
public enum CopilotExecutionMode {

    AI("ai", "AI模式"),

    CHAT("chat", "对话模式"),

    TASK("task", "任务模式");

    /** 持久化 mode 码 */
    @JsonValue
    private final String code;
    /** 前端展示名 */
    private final String label;

    CopilotExecutionMode(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * 按 code 解析，null 或未命中落到 {@link #CHAT}。
     *
     * <p>老 code 映射：
     * <ul>
     *   <li>{@code "auto"} → {@link #AI}</li>
     *   <li>{@code "react"} → {@link #CHAT}</li>
     *   <li>{@code "plan_execute"} → {@link #TASK}</li>
     * </ul>
     */
    @JsonCreator
    public static CopilotExecutionMode fromCode(String code) {
        // A missing mode becomes CHAT rather than null.
        if (code == null) {
            return CHAT;
        }
        // Legacy codes are translated before the normal lookup, so "plan_execute" returns TASK;
        // any other string falls through the empty default to the loop.
        switch (code) {
            case "auto":
                return AI;
            case "react":
                return CHAT;
            case "plan_execute":
                return TASK;
            default:
        }
        for (CopilotExecutionMode m : values()) {
            if (m.code.equals(code)) {
                return m;
            }
        }
        // Unknown or differently cased codes such as "Task" also end as CHAT, so bad input is
        // never rejected.
        return CHAT;
    }
}
