/*
 * Enumerates where a business element comes from: defined by the organization itself, or imported
 * from a blueprint. Each constant pairs a persisted code with a UI label and a description. Static
 * helpers map free-form stored strings back to these codes. normalize canonicalizes a value,
 * labelOf and displayLabel turn a stored value into display text, isBlueprint tests for the
 * blueprint code, and items builds dropdown options for a frontend.
 */
package com.telletro.infra.harness.business.enums;

import cn.hutool.core.util.StrUtil;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 业务要素「来源类型」枚举。
 * <p>
 * 取值：
 * <ul>
 *   <li>{@code user_written} — 自建，本组织自己定义。</li>
 *   <li>{@code blueprint}    — 蓝图导入，由业务蓝图装配进来。</li>
 * </ul>
 */
@Getter
@AllArgsConstructor
public enum BusinessSourceType {

    /** 自建 —— 本组织自己定义。 */
    USER_WRITTEN("user_written", "自建", "本组织自己定义"),

    /** 蓝图导入 —— 由业务蓝图装配进来。 */
    BLUEPRINT("blueprint", "蓝图导入", "由业务蓝图装配进来");

    /** 持久化值（库字段）。 */
    private final String code;
    /** 界面标签。 */
    private final String label;
    /** 描述说明。 */
    private final String description;

    /** 持久化值常量（与枚举 code 一致）。 */
    public static final class Code {
        /**
         * These are compile-time string constants, so they can appear where a constant expression
         * is required, but they must be kept equal to the enum code values by hand.
         */
        public static final String USER_WRITTEN = "user_written";
        public static final String BLUEPRINT = "blueprint";
        private Code() {}
    }

    /** 前端下拉项：{code, label, description}。 */
    public static List<Option> items() {
        // Options follow declaration order, so USER_WRITTEN comes first, and Stream.toList returns
        // an unmodifiable list.
        return java.util.List.of(values()).stream()
                .map(t -> new Option(t.code, t.label, t.description))
                .toList();
    }

    /** 规范化来源取值（忽略大小写 / 前后空白）；空值或未识别返回 null。 */
    public static String normalize(String source) {
        if (source == null || source.isBlank()) return null;
        String trimmed = source.trim();
        for (BusinessSourceType t : values()) {
            // Matching is case-insensitive against the trimmed input, and the canonical code is
            // returned rather than the input, so " BluePrint " yields "blueprint".
            if (t.code.equalsIgnoreCase(trimmed)) return t.code;
        }
        return null;   // 未识别的取值按 null 处理
    }

    /** 取来源展示标签；空值返回 null，未识别返回去除空白后的原值。 */
    public static String labelOf(String source) {
        if (source == null || source.isBlank()) return null;
        // An unrecognized value normalizes to null, which equals no code, so it falls through to
        // the trimmed raw value: " legacy " displays as "legacy".
        String normalized = normalize(source);
        for (BusinessSourceType t : values()) {
            if (t.code.equals(normalized)) return t.label;
        }
        return source.trim();   // 兜底：直接展示原值
    }

    /** 取来源 label；空值则默认为「自建」（{@link #USER_WRITTEN}）。 */
    public static String displayLabel(String source) {
        String label = labelOf(source);
        // labelOf returns null only for null or blank input, so only those fall back to the
        // user-written label, while unknown values keep their raw text.
        return label == null ? USER_WRITTEN.label : label;
    }

    /** 该值是否为蓝图导入（不区分大小写）。 */
    public static boolean isBlueprint(String source) {
        // trimToEmpty turns null into "", which never equals "blueprint", so null returns false
        // without a separate check.
        return BLUEPRINT.code.equalsIgnoreCase(StrUtil.trimToEmpty(source));
    }

    /** 前端下拉项（code + label + description 一组）。 */
    public record Option(String code, String label, String description) {}
}
