/*
 * Defines the two states of a recommended question and maps loose input to a canonical code;
 * isClicked builds on that mapping, and Code repeats the codes for annotation use.
 */
package com.telletro.infra.harness.copilot.assistant.enums;

import lombok.Getter;

/**
 * 推荐问题（assistant_question）状态 — 收口魔法字符串。
 */
@Getter
public enum AssistantQuestionStatus {

    NEW("new"),
    CLICKED("clicked");

    /** 白名单归一；非法返回 null */
    public static String normalize(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        String trimmed = status.trim();
        for (AssistantQuestionStatus value : values()) {
            if (value.code.equalsIgnoreCase(trimmed)) {
                return value.code;
            }
        }
        return null;
    }

    public static boolean isClicked(String status) {
        // Normalising first makes " Clicked " true; null, blank or unknown text normalise to null,
        // and equals(null) is false.
        return CLICKED.code.equals(normalize(status));
    }

    private final String code;

    AssistantQuestionStatus(String code) {
        this.code = code;
    }

    /** 字面量常量 — 注解 / 静态校验用；与枚举 code 一致 */
    public static final class Code {
        public static final String NEW = "new";
        public static final String CLICKED = "clicked";

        private Code() {
        }
    }
}
