/*
 * Lists the fixed plan-item statuses with a display label and tag colour, turns them into
 * front-end options and maps loose input to a canonical code. RESOLVED and the Code constants
 * repeat the codes as plain strings, so renaming a code means keeping all three in step.
 */
package com.telletro.infra.harness.copilot.assistant.enums;

import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * 待办状态 — 收口魔法字符串。
 *
 * <p>adopted/done/ignored 归「已处理」（{@link #RESOLVED}），其余为「待处理」。</p>
 */
public enum AssistantPlanStatus {

    PENDING("pending", "待处理", "warning"),
    ADOPTED("adopted", "已采纳", "primary"),
    /**
     * FOLLOWING is left out of RESOLVED, so it counts as unresolved together with PENDING.
     */
    FOLLOWING("following", "追问中", "info"),
    DONE("done", "已完成", "success"),
    IGNORED("ignored", "已忽略", "info");

    /** 已处理的状态 code 集合 */
    public static final List<String> RESOLVED = List.of(ADOPTED.code, DONE.code, IGNORED.code);

    public static List<Option> items() {
        // Options follow declaration order, so pending is always the first entry.
        return Stream.of(values()).map(t -> new Option(t.code, t.label, t.tagType)).toList();
    }

    /** 白名单归一；非法返回 null */
    public static String normalize(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        // Trimming first means " Adopted " still matches and comes back as "adopted".
        String trimmed = status.trim();
        for (AssistantPlanStatus t : values()) {
            // Only codes are compared, case-insensitively; labels such as 已采纳 give null, unlike
            // AssistantUrgency.normalize.
            if (t.code.equalsIgnoreCase(trimmed)) {
                return t.code;
            }
        }
        return null;
    }

    @Getter
    private final String code;

    @Getter
    private final String label;

    /** 前端标签着色（warning/primary/info/success） */
    @Getter
    private final String tagType;

    AssistantPlanStatus(String code, String label, String tagType) {
        this.code = code;
        this.label = label;
        this.tagType = tagType;
    }

    /** 字面量常量 — 注解 / 静态校验用；与枚举 code 一致 */
    public static final class Code {
        public static final String PENDING = "pending";
        public static final String ADOPTED = "adopted";
        public static final String FOLLOWING = "following";
        public static final String DONE = "done";
        public static final String IGNORED = "ignored";

        private Code() {
        }
    }

    /**
     * Carries one status to the front end as code, label and colour.
     */
    public record Option(String code, String label, String tagType) {
    }
}
