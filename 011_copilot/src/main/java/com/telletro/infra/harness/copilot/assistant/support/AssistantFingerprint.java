/*
 * Builds the dedup and lock keys used when plan items, suggested questions, goal names and daily
 * triggers are compared or stored. Text fields go through normalize(), which converts full-width
 * to half-width, keeps only letters and digits, and lowercases. IDs and dates are only trimmed.
 * The trimmed parts are joined with '|', and every key except dailyClaimKey and titleKey is then
 * hashed to a 40-character lowercase SHA-1 hex string. Missing inputs throw
 * IllegalArgumentException rather than producing a partial key.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 各处"同一件事"判定用的键（查重 / 落库共用的纯函数集合）。
 * <p>
 * 归一策略：大小写不敏感、全角转半角、只留字母数字（空白与标点一并去掉）——
 * "老板，又来了？"与"老板又来了"判同。
 */
public final class AssistantFingerprint {

    private static final char DELIMITER = '|';

    /**
     * This placeholder stands in for a missing goal, and dailyClaimKey is its only user.
     */
    private static final String NO_GOAL = "-";

    private AssistantFingerprint() {
    }

    /**
     * 规划明细指纹：副驾 | 目标 | 计划日期 | 归一标题。
     *
     * @return 40 位小写 SHA-1
     * @throws IllegalArgumentException 标题 / 副驾 / 目标 / 日期为空时
     */
    public static String of(String assistantId, String goalId, String planDate, String title) {
        // The title is normalized before the IDs are checked, so a punctuation-only title fails
        // first. For example, "老板，又来了？" reduces to "老板又来了" and so matches "老板又来了".
        String normalizedTitle = normalize(title);
        if (normalizedTitle.isEmpty()) {
            throw new IllegalArgumentException(
                    "规划条目标题为空，无法计算幂等指纹：一条没有结论的建议上屏了也没法处置");
        }
        if (assistantId == null || assistantId.isBlank()) {
            throw new IllegalArgumentException("缺少副驾标识，无法计算幂等指纹");
        }
        if (goalId == null || goalId.isBlank()) {
            throw new IllegalArgumentException(
                    "缺少目标标识，无法计算幂等指纹：一条说不出是为哪个目标提的建议，界面上无法溯源");
        }
        if (planDate == null || planDate.isBlank()) {
            throw new IllegalArgumentException("缺少规划日期，无法计算幂等指纹");
        }
        // IDs and the date are trimmed but not normalized, so "A1" and "a1" give different
        // fingerprints while the title's case does not matter.
        String joined = assistantId.trim() + DELIMITER + goalId.trim() + DELIMITER
                + planDate.trim() + DELIMITER + normalizedTitle;
        return sha1Hex(joined);
    }

    /**
     * 推荐问题判重键：账户 | 产出日期 | 归一文本的 SHA-1。
     *
     * @throws IllegalArgumentException 问题 / 账户 / 日期为空时
     */
    public static String questionKey(String accountId, String planDate, String question) {
        String normalized = normalize(question);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    "推荐问题为空或只含标点，无法计算判重键：一句没有可读内容的话填不进输入框");
        }
        if (accountId == null || accountId.isBlank()) {
            throw new IllegalArgumentException("缺少归属用户，无法计算推荐问题的判重键");
        }
        if (planDate == null || planDate.isBlank()) {
            throw new IllegalArgumentException("缺少产出日期，无法计算推荐问题的判重键");
        }
        return sha1Hex(accountId.trim() + DELIMITER + planDate.trim() + DELIMITER + normalized);
    }

    /**
     * 每日触发抢锁键：副驾 | 目标（缺省为 "-"）| 日期 | 触发来源，原文拼接不做哈希。
     *
     * @throws IllegalArgumentException 副驾 / 日期 / 触发来源任一为空时
     */
    public static String dailyClaimKey(String assistantId, String goalId,
                                       String planDate, String trigger) {
        if (assistantId != null && !assistantId.isBlank()
                && planDate != null && !planDate.isBlank()
                && trigger != null && !trigger.isBlank()) {
            // The key is kept unhashed so that it stays readable. For example, ("a1", null, "d1",
            // "cron") gives "a1|-|d1|cron".
            return assistantId.trim() + DELIMITER
                    + (goalId != null && !goalId.isBlank() ? goalId.trim() : NO_GOAL) + DELIMITER
                    + planDate.trim() + DELIMITER + trigger.trim();
        }
        throw new IllegalArgumentException("抢锁键需要副驾标识、日期与触发来源三者齐全");
    }

    /**
     * 标题的归一键（与其它判重键同一归一策略）。
     */
    public static String titleKey(String title) {
        // Unlike the other keys, this one is not hashed and can be an empty string for a null,
        // blank or punctuation-only title.
        return normalize(title);
    }

    /**
     * {@code goalName} 归一化后的判重键：{@code 副驾ID | normalize(目标名)} 的 SHA-1。
     *
     * @throws IllegalArgumentException 目标名 / 副驾为空时
     */
    public static String goalNameKey(String assistantId, String goalName) {
        String normalizedName = normalize(goalName);
        if (normalizedName.isEmpty()) {
            throw new IllegalArgumentException(
                    "目标名称为空或只含标点，无法判断重名：一个没有可读名字的目标，界面上无法定位");
        }
        if (assistantId == null || assistantId.isBlank()) {
            throw new IllegalArgumentException("缺少副驾标识，无法判断目标重名");
        }
        return sha1Hex(assistantId.trim() + DELIMITER + normalizedName);
    }

    /** 归一化：全角→半角，去空白，小写，只留字母数字。 */
    static String normalize(String text) {
        // null and blank input both give "", and callers treat that as "no readable content".
        if (text == null || text.isBlank()) {
            return "";
        }
        String unified = toHalfWidth(text);
        StringBuilder sb = new StringBuilder(unified.length());
        for (char c : unified.toCharArray()) {
            // 只留字母数字：空白、标点、emoji 一并去掉，不参与判同
            if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    private static String toHalfWidth(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // 全角 ASCII 区（！到 ～）转半角
            if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                // Subtracting 0xFEE0 maps each full-width character onto its ASCII counterpart;
                // for example, 'Ａ' (U+FF21) becomes 'A' (U+0041).
                chars[i] = (char) (chars[i] - 0xFEE0);
            } else if (chars[i] == '　') {
                // The ideographic space becomes an ordinary space, which normalize then drops like
                // any other whitespace.
                chars[i] = ' ';
            }
        }
        return new String(chars);
    }

    private static String sha1Hex(String raw) {
        MessageDigest digest;
        try {
            // Every Java platform is required to provide SHA-1, so this failure path exists only
            // to satisfy the checked exception.
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("当前 JDK 不提供 SHA-1，幂等指纹无法计算", e);
        }
        byte[] bytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF after the shift removes the sign extension of negative bytes. For
            // example, byte -1 (0xFF) becomes "ff", and the 20 digest bytes become 40 hex
            // characters.
            hex.append(Character.forDigit(b >> 4 & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
