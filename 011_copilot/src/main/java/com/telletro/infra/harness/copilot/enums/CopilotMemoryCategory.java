/*
 * Fixed set of long-term memory categories, each with a stable code, a display label and a tag
 * colour type. The codes are string constants in the nested Code class so they can be used in
 * constant expressions such as TOOL_HINT. items() turns the constants into option rows for a
 * selector, and normalize maps free-form category strings onto one of the codes.
 */
package com.telletro.infra.harness.copilot.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Copilot 长期记忆分类。
 *
 */
public enum CopilotMemoryCategory {

    /**
     * USER_PREFERENCE is the only category with an empty tag type.
     */
    USER_PREFERENCE(Code.USER_PREFERENCE, "用户偏好", ""),
    WORK_HABIT(Code.WORK_HABIT, "工作习惯", "success"),
    KNOWLEDGE(Code.KNOWLEDGE, "知识记忆", "info"),
    SKILL_EXPERIENCE(Code.SKILL_EXPERIENCE, "技能经验", "warning"),
    OTHER(Code.OTHER, "其他", "danger");

    /** LLM 工具分类取值提示（与 {@link #items()} 对齐） */
    public static final String TOOL_HINT =
            Code.USER_PREFERENCE + "/" + Code.WORK_HABIT + "/" + Code.KNOWLEDGE
                    + "/" + Code.SKILL_EXPERIENCE + "/" + Code.OTHER;

    /** 稳定的分类 code（下划线风格）。 */
    private final String code;
    /** 前端列表/选择器展示文案 */
    private final String label;
    /** 标签颜色类型 */
    private final String tagType;

    CopilotMemoryCategory(String code, String label, String tagType) {
        this.code = code;
        this.label = label;
        this.tagType = tagType;
    }

    /** 分类 code */
    public String getCode() {
        return code;
    }

    /** 前端列表/选择器展示文案 */
    public String getLabel() {
        return label;
    }

    /** 标签颜色类型 */
    public String getTagType() {
        return tagType;
    }

    /** 给前端 select options 用（items 顺序即 enum 声明顺序） */
    public static List<Option> items() {
        // Builds a new list on every call; Stream.toList returns an unmodifiable list, so callers
        // cannot add options to it.
        return Arrays.stream(values())
                .map(t -> new Option(t.code, t.label, t.tagType))
                .toList();
    }

    /**
     * 把上游字符串归一化到统一分类码。
     * <p>
     * 空值或不在分类码集合内的取值一律落到 {@link Code#OTHER}。
     */
    public static String normalize(String category) {
        // Null, empty and whitespace-only input all become "other".
        if (category == null || category.isBlank()) {
            return Code.OTHER;
        }
        String trimmed = category.trim();
        for (CopilotMemoryCategory c : values()) {
            // The comparison trims and ignores case, so " Knowledge " normalises to "knowledge";
            // the result is always the canonical lowercase code, never the caller's spelling.
            if (c.code.equalsIgnoreCase(trimmed)) {
                return c.code;
            }
        }
        // An unrecognised value such as "hobby" is stored as other instead of being rejected.
        return Code.OTHER;
    }

    /** 列表/选择器一行 */
    public record Option(String code, String label, String tagType) {}

    /**
     * 字符串常量式分类码。
     */
    public static final class Code {
        /**
         * These strings are both the persisted codes and the text of TOOL_HINT, so changing one
         * changes both.
         */
        public static final String USER_PREFERENCE = "user_preference";
        public static final String WORK_HABIT = "work_habit";
        public static final String KNOWLEDGE = "knowledge";
        public static final String SKILL_EXPERIENCE = "skill_experience";
        public static final String OTHER = "other";

        private Code() {}
    }
}
