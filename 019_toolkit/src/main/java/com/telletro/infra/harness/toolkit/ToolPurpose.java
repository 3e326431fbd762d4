/*
 * Holds the key and schema fragment for the purpose argument and turns a raw purpose into a single
 * display line of bounded length.
 */
package com.telletro.infra.harness.toolkit;

import java.util.Map;

/**
 * 工具调用的目的参数（{@code purpose}）：参数键、schema 定义与展示归一化。
 */
public final class ToolPurpose {

    /** 目的参数键名 */
    public static final String PARAM = "purpose";

    /** 目的参数的描述文本 */
    public static final String DESCRIPTION =
            "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
                    + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。";

    /** 展示长度上限（超出截断） */
    private static final int DISPLAY_MAX_CHARS = 60;

    /** 目的参数的 schema 属性 */
    public static final Map<String, Object> SCHEMA_PROPERTY = Map.of(
            "type", "string",
            "description",
            "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
                    + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。");

    private ToolPurpose() {
    }

    /**
     * 归一化：去首尾空白，把换行（连同两侧空白）折叠为 " ↵ "，超过上限时截断并加省略号。
     * 空/空白返回 null。
     *
     * @param raw 原始 purpose，可空
     */
    public static String normalize(String raw) {
        // Blank input returns null rather than an empty string, so callers treat missing and
        // whitespace-only purposes alike.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Trimming comes first, then each run of line breaks together with the whitespace around
        // it becomes one marker: "fix", two newlines, then "  bug" becomes "fix ↵ bug".
        String collapsed = raw.trim().replaceAll("\\s*[\r\n]+\\s*", " ↵ ");
        // Length is measured after collapsing: a 75-character string keeps its first 60 characters
        // plus the ellipsis, 61 in total, while one of exactly 60 is returned as is.
        return collapsed.length() <= DISPLAY_MAX_CHARS
                ? collapsed
                : collapsed.substring(0, DISPLAY_MAX_CHARS) + "…";
    }

    /**
     * 工具 schema {@code properties} 是否已声明 purpose 参数键。
     *
     * @param properties schema 的 {@code parameters.properties}
     */
    public static boolean declared(Map<String, Object> properties) {
        // Only the key is checked, so any schema value under purpose counts as declared; null
        // properties mean not declared.
        return properties != null && properties.containsKey(PARAM);
    }
}
