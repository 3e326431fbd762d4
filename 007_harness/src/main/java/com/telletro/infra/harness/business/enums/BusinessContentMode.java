/*
 * Defines the three ways a business function can hold its content, and turns free-form mode
 * strings into those codes. Callers pass raw input to normalize, carriesFile or carriesContent,
 * and all three use the same trim-and-uppercase match. items exports every constant as an Option
 * for a dropdown.
 */
package com.telletro.infra.harness.business.enums;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 业务功能的承载模式：决定一类内容用"附件"、"正文"还是两者并存承载。
 */
@Getter
@AllArgsConstructor
public enum BusinessContentMode {

    ATTACHMENT(Code.ATTACHMENT, "附件", "只归集文件，正文不入库"),
    INLINE(Code.INLINE, "正文", "正文入库，应用内直接渲染"),
    BOTH(Code.BOTH, "两者", "原件与可渲染正文并存");

    /** code 常量。 */
    public static final class Code {
        public static final String ATTACHMENT = "ATTACHMENT";
        public static final String INLINE = "INLINE";
        public static final String BOTH = "BOTH";
        private Code() {}
    }

    /**
     * Equals the matching Code constant, so normalize returns one of the three upper-case strings
     * and never the caller's own text.
     */
    private final String code;
    private final String label;
    private final String description;

    /**
     * 把传入的承载模式归一为枚举 code（不区分大小写）。
     * 未识别或为空时返回 null。
     */
    public static String normalize(String mode) {
        if (mode == null || mode.isBlank()) {
            return null;
        }
        String trimmed = mode.trim().toUpperCase();
        for (BusinessContentMode each : values()) {
            if (each.code.equals(trimmed)) {
                return each.code;
            }
        }
        return null;
    }

    /** 该模式是否携带文件原件。 */
    public static boolean carriesFile(String mode) {
        // BOTH answers true here and in carriesContent. A blank or unknown mode answers false to
        // both, e.g. "file" normalizes to null.
        String normalized = normalize(mode);
        return Code.ATTACHMENT.equals(normalized) || Code.BOTH.equals(normalized);
    }

    /** 该模式是否携带可渲染正文。 */
    public static boolean carriesContent(String mode) {
        String normalized = normalize(mode);
        return Code.INLINE.equals(normalized) || Code.BOTH.equals(normalized);
    }

    /** 把全部枚举项给前端下拉用。 */
    public static List<Option> items() {
        return List.of(values()).stream()
                .map(each -> new Option(each.code, each.label, each.description))
                .toList();
    }

    /** 给前端用的枚举视图。 */
    public record Option(String code, String label, String description) {}
}
