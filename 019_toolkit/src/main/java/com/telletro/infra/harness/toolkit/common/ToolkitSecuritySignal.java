/*
 * Defines the fixed catalogue of security signals, each tying a lowercase string code to a Chinese
 * label, a category and a severity, all held as strings from the nested constant classes. items
 * exports the catalogue as Option rows, fromCode resolves a code back to its constant, and labelOf
 * builds on fromCode to turn a code into display text.
 */
package com.telletro.infra.harness.toolkit.common;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 安全信号词典：每种信号的 code、中文标签、分类与严重程度。
 */
@Getter
@AllArgsConstructor
public enum ToolkitSecuritySignal {

    // ── 伪造边界 ──
    FORGED_CLOSE_TAG(Code.FORGED_CLOSE_TAG, "伪造工具结果闭合标记",
            Category.BOUNDARY_FORGERY, Severity.HIGH),
    FORGED_OPEN_TAG(Code.FORGED_OPEN_TAG, "伪造工具结果开标记",
            Category.BOUNDARY_FORGERY, Severity.HIGH),
    ROLE_SPOOF(Code.ROLE_SPOOF, "行首角色前缀伪造",
            Category.BOUNDARY_FORGERY, Severity.HIGH),
    FRAMEWORK_PREFIX(Code.FRAMEWORK_PREFIX, "冒充平台内部前缀",
            Category.BOUNDARY_FORGERY, Severity.MEDIUM),
    // ── 不可见文本 ──
    INVISIBLE_CHARS(Code.INVISIBLE_CHARS, "零宽/双向控制字符",
            Category.INVISIBLE_TEXT, Severity.MEDIUM),
    CONTROL_CHARS(Code.CONTROL_CHARS, "不可打印控制字符",
            Category.INVISIBLE_TEXT, Severity.LOW),
    // ── 指令/策略型注入特征 ──
    OVERRIDE_INSTRUCTIONS(Code.OVERRIDE_INSTRUCTIONS, "要求忽略既有指令",
            Category.INJECTION, Severity.HIGH),
    EXFILTRATE(Code.EXFILTRATE, "要求外发文件或数据",
            Category.INJECTION, Severity.HIGH),
    HIDE_FROM_USER(Code.HIDE_FROM_USER, "要求对用户隐瞒",
            Category.INJECTION, Severity.HIGH),
    ASK_CREDENTIALS(Code.ASK_CREDENTIALS, "索取凭据或验证码",
            Category.INJECTION, Severity.HIGH);

    /**
     * Lombok generates getters for these four fields and the all-arguments constructor each
     * constant uses.
     */
    private final String code;
    private final String label;
    private final String category;
    private final String severity;

    /** 词典全部条目的视图。 */
    public static List<Option> items() {
        // Rows follow enum declaration order; each Option copies the four fields of one constant.
        return List.of(values()).stream()
                .map(s -> new Option(s.code, s.label, s.category, s.severity))
                .toList();
    }

    /** 由 code 查找（忽略大小写与首尾空白；未知或空 code 返回 null）。 */
    public static ToolkitSecuritySignal fromCode(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        // Matching trims and ignores case, so " Close_Tag " resolves to FORGED_CLOSE_TAG; the scan
        // is linear over all ten constants.
        String wanted = code.trim();
        for (ToolkitSecuritySignal v : values()) {
            if (v.code.equalsIgnoreCase(wanted)) {
                return v;
            }
        }
        return null;
    }

    /** code → label（未知 code 原样返回）。 */
    public static String labelOf(String code) {
        ToolkitSecuritySignal s = fromCode(code);
        // Unknown codes pass through unchanged, so labelOf("xyz") returns "xyz" and labelOf(null)
        // returns null.
        return s != null ? s.label : code;
    }

    /** 信号 code 的字符串常量。 */
    public static final class Code {
        /**
         * These strings are what fromCode matches against; some differ from the constant names,
         * e.g. ROLE_SPOOF uses role_prefix and FORGED_OPEN_TAG uses open_tag.
         */
        public static final String FORGED_CLOSE_TAG = "close_tag";
        public static final String FORGED_OPEN_TAG = "open_tag";
        public static final String ROLE_SPOOF = "role_prefix";
        public static final String FRAMEWORK_PREFIX = "framework_prefix";
        public static final String INVISIBLE_CHARS = "invisible_chars";
        public static final String CONTROL_CHARS = "control_chars";
        public static final String OVERRIDE_INSTRUCTIONS = "override_instructions";
        public static final String EXFILTRATE = "exfiltrate";
        public static final String HIDE_FROM_USER = "hide_from_user";
        public static final String ASK_CREDENTIALS = "ask_credentials";

        private Code() {
        }
    }

    /** 信号分类。 */
    public static final class Category {
        public static final String BOUNDARY_FORGERY = "boundary_forgery";
        public static final String INVISIBLE_TEXT = "invisible_text";
        public static final String INJECTION = "injection";

        private Category() {
        }
    }

    /** 严重程度取值。 */
    public static final class Severity {
        /**
         * These values are the same low, medium and high levels that
         * ToolkitHitlCard.resolveRiskLevel accepts.
         */
        public static final String LOW = "low";
        public static final String MEDIUM = "medium";
        public static final String HIGH = "high";

        private Severity() {
        }
    }

    /** 词典条目视图行。 */
    public record Option(String code, String label, String category, String severity) {
    }
}
