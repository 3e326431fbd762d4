/*
 * Records whether a job was created on the page or by an agent, pairing each source with a
 * lowercase code and a label.
 */
package com.telletro.infra.harness.scheduler.enums;

import lombok.Getter;

/**
 * 定时任务创建来源枚举。
 *
 * <p>任务被人在页面上创建，还是被 Agent 在对话中创建。
 */
@Getter
public enum ScheduledJobSource {

    /** 通过页面创建。 */
    HUMAN("human", "页面创建"),

    /** Agent 在对话中创建。 */
    AGENT("agent", "对话中由 Agent 创建");

    private final String code;
    private final String label;

    ScheduledJobSource(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * 根据编码返回枚举（未命中返回 null）。
     *
     * @param code 枚举编码（如 "human"）
     * @return 对应枚举；未命中返回 null
     */
    public static ScheduledJobSource of(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        // As with scheduling types, "Agent" or " agent " resolve to AGENT. Anything unmatched,
        // blank or null returns null.
        String normalized = code.trim().toLowerCase();
        for (ScheduledJobSource source : values()) {
            if (source.code.equals(normalized)) {
                return source;
            }
        }
        return null;
    }

}
