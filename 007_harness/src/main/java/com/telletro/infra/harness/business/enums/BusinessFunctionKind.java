/*
 * Separates form-collected structured entries from file-and-body content entries, and maps loose
 * input onto those two codes. isContent and labelOf both reuse normalize, so they accept any case
 * and surrounding spaces.
 */
package com.telletro.infra.harness.business.enums;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 功能种类：结构化（表单采集）条目或非结构化（文件与正文）条目。
 */
@Getter
@AllArgsConstructor
public enum BusinessFunctionKind {

    STRUCTURED(Code.STRUCTURED, "结构化", "表单采集的结构化条目"),
    CONTENT(Code.CONTENT, "非结构化", "文件与正文的归集条目");

    /** code 常量。 */
    public static final class Code {
        public static final String STRUCTURED = "STRUCTURED";
        public static final String CONTENT = "CONTENT";
        private Code() {}
    }

    private final String code;
    private final String label;
    private final String description;

    /** 把种类归一为枚举 code（不区分大小写），未识别或为空时返回 null。 */
    public static String normalize(String kind) {
        if (kind == null || kind.isBlank()) {
            return null;
        }
        // Uppercasing matters because both codes are upper-case, so " content " yields "CONTENT".
        String trimmed = kind.trim().toUpperCase();
        for (BusinessFunctionKind each : values()) {
            if (each.code.equals(trimmed)) {
                return each.code;
            }
        }
        return null;
    }

    /** 是否内容种类。 */
    public static boolean isContent(String kind) {
        // Only a value that normalizes to CONTENT is true; null, blank and unknown kinds count as
        // not content.
        return Code.CONTENT.equals(normalize(kind));
    }

    /** 把类型码换成可读标签。 */
    public static String labelOf(String kind) {
        // Blank input returns null before normalizing, so a label is never built from whitespace.
        if (kind == null || kind.isBlank()) {
            return null;
        }
        String normalized = normalize(kind);
        for (BusinessFunctionKind each : values()) {
            if (each.code.equals(normalized)) {
                return each.label;
            }
        }
        // An unrecognized kind is not rejected: its trimmed text comes back as the label, e.g. "
        // other " gives "other".
        return kind.trim();
    }

    /** 把全部枚举项给前端 / 文档用。 */
    public static List<Option> items() {
        return List.of(values()).stream()
                .map(each -> new Option(each.code, each.label, each.description))
                .toList();
    }

    /** 给前端用的枚举视图。 */
    public record Option(String code, String label, String description) {}
}
