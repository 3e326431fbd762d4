/*
 * Names how a run was started and resolves a code back to its constant; claimsDaily uses that
 * lookup to decide whether a trigger takes the day's generation right. Options expose only code
 * and label, not the claim flag.
 */
package com.telletro.infra.harness.copilot.assistant.enums;

import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * 运行记录触发方式 — 收口魔法字符串。
 *
 * <p>定时触发 / 启动触发 / 手动触发。</p>
 */
@Getter
public enum AssistantRunTrigger {

    /** 定时触发 */
    SCHEDULED("scheduled", "定时触发", false),

    /** 启动触发 — 认领当日生成权 */
    FIRE_ON_START("fire_on_start", "启动触发", true),

    /** 手动触发 */
    MANUAL("manual", "手动触发", false);

    public static List<Option> items() {
        return Stream.of(values()).map(t -> new Option(t.code, t.label)).toList();
    }

    /**
     * Matches codes case-insensitively after trimming; null, blank or unknown input gives null
     * rather than throwing.
     */
    public static AssistantRunTrigger of(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        String trimmed = code.trim();
        for (AssistantRunTrigger t : values()) {
            if (t.code.equalsIgnoreCase(trimmed)) {
                return t;
            }
        }
        return null;
    }

    /**
     * 该触发方式是否「认领当日生成权」。
     */
    public static boolean claimsDaily(String code) {
        // "manual" and "scheduled" give false and "fire_on_start" gives true; null, blank or an
        // unknown code such as "cron" makes of return null and therefore gives true.
        AssistantRunTrigger trigger = of(code);
        // 未知触发方式按认领当日生成权处理
        return trigger == null || trigger.claimsDaily;
    }

    private final String code;

    private final String label;

    /** true=该触发方式认领当日生成权 */
    private final boolean claimsDaily;

    AssistantRunTrigger(String code, String label, boolean claimsDaily) {
        this.code = code;
        this.label = label;
        this.claimsDaily = claimsDaily;
    }

    /** 字面量常量 — 注解 / 静态校验用；与枚举 code 一致 */
    public static final class Code {
        public static final String SCHEDULED = "scheduled";
        public static final String FIRE_ON_START = "fire_on_start";
        public static final String MANUAL = "manual";

        private Code() {
        }
    }

    public record Option(String code, String label) {
    }
}
