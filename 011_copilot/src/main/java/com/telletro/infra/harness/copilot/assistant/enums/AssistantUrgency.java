/*
 * Lists the urgency levels of plan items with label and tag colour, exposes them as options, and
 * maps either form of input to the stored English code; Code repeats those codes for annotation
 * use.
 */
package com.telletro.infra.harness.copilot.assistant.enums;

import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * 副驾待办紧急度 — 收口魔法字符串。
 */
public enum AssistantUrgency {

    URGENT("urgent", "紧急", "danger"),
    IMPORTANT("important", "重要", "warning"),
    NOTICE("notice", "提示", "info");

    /**
     * Options keep declaration order, from most to least urgent.
     */
    public static List<Option> items() {
        return Stream.of(values()).map(t -> new Option(t.code, t.label, t.tagType)).toList();
    }

    /** 把（英文 code / 中文 label）归一为英文 code；非法返回 null */
    public static String normalize(String urgency) {
        if (urgency == null || urgency.isBlank()) {
            return null;
        }
        String trimmed = urgency.trim();
        for (AssistantUrgency t : values()) {
            // Codes match case-insensitively and labels only exactly after trimming, so "URGENT"
            // and "紧急" both give "urgent", while "Urgent!" gives null.
            if (t.code.equalsIgnoreCase(trimmed) || t.label.equals(trimmed)) {
                return t.code;
            }
        }
        return null;
    }

    @Getter
    private final String code;

    @Getter
    private final String label;

    /** 前端标签着色（danger/warning/info） */
    @Getter
    private final String tagType;

    AssistantUrgency(String code, String label, String tagType) {
        this.code = code;
        this.label = label;
        this.tagType = tagType;
    }

    /** 字面量常量 — 注解 / 静态校验用；与枚举 code 一致 */
    public static final class Code {
        public static final String URGENT = "urgent";
        public static final String IMPORTANT = "important";
        public static final String NOTICE = "notice";

        private Code() {
        }
    }

    /**
     * Carries one urgency to the front end as code, label and colour.
     */
    public record Option(String code, String label, String tagType) {
    }
}
