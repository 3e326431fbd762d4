/*
 * Rewrites free-form codes into lowercase snake case so they pass one of two target patterns.
 * Whenever no rewrite can pass, it falls back to the trimmed input so later validation reports the
 * bad value. Callers pair a normalize method with changed to decide whether to note a rewrite.
 */
package com.telletro.infra.harness.business.blueprint.compat;

import cn.hutool.core.util.StrUtil;

import java.util.Locale;

/**
 * Desk 编码 → 平台轨正则的保守归一。
 *
 * 只做形态改写、绝不改写语义：蛇形原样放行，驼/帕斯卡/空格/点号转下划线小写，
 * 数字开头补 n_ 前缀，超长截断。同一输入恒得同一输出。纯函数、零状态。
 */
public final class DeskCodeNormalizer {

    /** 平台轨域名正则：字母引头、2~64 位。 */
    private static final String DOMAIN_CODE_PATTERN = "^[a-z][a-z0-9_]{1,63}$";

    /** 段/指标/维度动因码正则：字母引头、1~64 位，容忍单字符。 */
    private static final String SOFT_CODE_PATTERN = "^[a-z][a-z0-9_]{0,63}$";

    /** 数字开头时补的前缀。 */
    private static final String DIGIT_START_PREFIX = "n_";

    private static final int MAX_LENGTH = 64;

    private DeskCodeNormalizer() {
    }

    /** 段/指标/维度动因码归一（1~64 位，兼容单字符）。 */
    public static String normalizeCode(String raw) {
        return normalize(raw, SOFT_CODE_PATTERN);
    }

    /** 域名归一（按平台轨 2~64 位收紧）。 */
    public static String normalizeDomainCode(String raw) {
        return normalize(raw, DOMAIN_CODE_PATTERN);
    }

    /** 归一后与原值不同 → 上层应记一条编码翻译提醒。 */
    public static boolean changed(String raw, String normalized) {
        // Trimming alone counts as a change, so " abc" normalized to "abc" returns true.
        return raw != null && normalized != null && !raw.equals(normalized);
    }

    private static String normalize(String raw, String targetPattern) {
        // Null or blank input is returned exactly as given: null stays null and blank keeps its
        // whitespace.
        String trimmed = StrUtil.trimToNull(raw);
        if (trimmed == null) {
            return raw;
        }
        if (trimmed.matches(targetPattern)) {
            return trimmed;
        }
        // Word boundaries become underscores: OrderAmount becomes Order_Amount. HTTPServer becomes
        // HTTP_Server, because the second pass splits an uppercase run before its last capital.
        String s = trimmed
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("(?<=[A-Z])(?=[A-Z][a-z])", "_");
        s = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        s = s.replaceAll("_+", "_");
        s = StrUtil.removePrefix(s, "_");
        s = StrUtil.removeSuffix(s, "_");
        if (s.isEmpty()) {
            // 全是符号，无从改写 → 原样放行交给校验报错
            return trimmed;
        }
        // For example, "2nd level" becomes 2nd_level and then n_2nd_level.
        if (Character.isDigit(s.charAt(0))) {
            s = DIGIT_START_PREFIX + s;
        }
        if (s.length() > MAX_LENGTH) {
            // Cutting at 64 can leave a trailing underscore. It is dropped so the result ends in a
            // letter or digit.
            s = StrUtil.removeSuffix(s.substring(0, MAX_LENGTH), "_");
        }
        // 归一后仍不合法则原样放行、交给校验报错
        return s.matches(targetPattern) ? s : trimmed;
    }
}
