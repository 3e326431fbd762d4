/*
 * Maps each scheduling kind to a lowercase code and a display label, and turns a code string back
 * into its constant.
 */
package com.telletro.infra.harness.scheduler.enums;

import lombok.Getter;

/**
 * 调度类型枚举。
 *
 * <ul>
 *   <li>{@link #ONCE} —— 一次性任务；</li>
 *   <li>{@link #CRON} —— Cron 周期任务；</li>
 *   <li>{@link #INTERVAL} —— 固定间隔任务。</li>
 * </ul>
 */
@Getter
public enum ScheduleType {

    /** 一次性任务。 */
    ONCE("once", "一次性"),

    /** Cron 周期任务。 */
    CRON("cron", "Cron 周期"),

    /** 固定间隔任务。 */
    INTERVAL("interval", "固定间隔");

    private final String code;
    private final String label;

    ScheduleType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * 根据编码返回枚举（未命中返回 null）。
     *
     * @param code 枚举编码（如 "cron"）
     * @return 对应枚举；未命中返回 null
     */
    public static ScheduleType of(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        // The input is trimmed and lowercased first, so " CRON " resolves to CRON. Null, blank or
        // unknown codes all yield null instead of throwing, so callers must check for null.
        String normalized = code.trim().toLowerCase();
        for (ScheduleType type : values()) {
            if (type.code.equals(normalized)) {
                return type;
            }
        }
        return null;
    }

}
