/*
 * Holds one suggested question and its reason. It is built through parse, which trims the question
 * and rejects it with IllegalArgumentException when it is empty, normalizes to empty through
 * AssistantFingerprint, or exceeds 256 characters; the reason is clipped instead.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import cn.hutool.core.util.StrUtil;

/**
 * 副驾给出的一条「推荐用户去问」的问题：问句本身就是一段可直接问出口的自然语言，
 * 前端点一下就原样填进对话输入框。
 *
 * <p>纯记录，经 {@link #parse} 构造时校验，把问题必须长什么样钉死在数据形态本身。
 */
public record AssistantQuestionDraft(String question, String reason) {

    /** 问句长度上限：超长直接报错让模型精简，不截断（截断会改掉原意） */
    public static final int QUESTION_MAX = 256;

    /**
     * Reasons longer than this are clipped rather than rejected.
     */
    public static final int REASON_MAX = 512;

    /**
     * 校验并构造一条问题；不合格抛 {@link IllegalArgumentException}。理由超长时截断。
     */
    public static AssistantQuestionDraft parse(String rawQuestion, String rawReason) {
        String text = StrUtil.trimToEmpty(rawQuestion);
        if (text.isEmpty()) {
            throw new IllegalArgumentException("这条推荐问题是空的，没收下");
        }
        // 归一后为空说明只含标点，填进输入框也问不出任何东西
        if (AssistantFingerprint.normalize(text).isEmpty()) {
            throw new IllegalArgumentException("这条推荐问题只含标点（「" + clip(text, 40)
                    + "」），填进输入框也问不出任何东西，没收下");
        }
        if (text.length() > QUESTION_MAX) {
            throw new IllegalArgumentException("这条推荐问题有 " + text.length() + " 字，超过 " + QUESTION_MAX
                    + " 字（「" + clip(text, 40) + "」）：请改写成一句能直接问出口的话，"
                    + "背景与限定条件应该由用户在提问时自己补充");
        }
        // A blank reason becomes null, and clip passes null through unchanged.
        return new AssistantQuestionDraft(text, clip(StrUtil.trimToNull(rawReason), REASON_MAX));
    }

    private static String clip(String text, int max) {
        if (text == null) {
            return null;
        }
        // The ellipsis is added after max characters, so a 600-character reason comes back 513
        // long.
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }
}
