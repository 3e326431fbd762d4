/*
 * Tags each record with its origin: manual entry, an Agent tool write or an import. It maps loose
 * input to the lower-case codes. normalize matches case-insensitively, labelOf builds on it, and
 * items exports the constants for display.
 */
package com.telletro.infra.harness.business.enums;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 记录来源：区分人工录入、智能体写入与系统收录。
 */
@Getter
@AllArgsConstructor
public enum BusinessRecordSource {

    HUMAN(Code.HUMAN, "人工", "管理页手工录入"),
    AGENT(Code.AGENT, "智能体", "Agent 工具写入"),
    IMPORTED(Code.IMPORTED, "收录", "由产物或外部数据收录");

    /** code 常量。 */
    public static final class Code {
        public static final String HUMAN = "human";
        public static final String AGENT = "agent";
        public static final String IMPORTED = "imported";
        private Code() {}
    }

    /** 全部来源 code 的提示文案。 */
    public static final String TOOL_HINT = "human/agent/imported";

    private final String code;
    private final String label;
    private final String description;

    /**
     * 把传入的 source 归一为枚举 code。
     * 未识别或为空时返回 null。
     */
    public static String normalize(String source) {
        if (source == null || source.isBlank()) {
            return null;
        }
        // The input is only trimmed, not case-folded, because equalsIgnoreCase below handles case;
        // "AGENT" returns "agent".
        String trimmed = source.trim();
        for (BusinessRecordSource each : values()) {
            if (each.code.equalsIgnoreCase(trimmed)) {
                return each.code;
            }
        }
        return null;
    }

    /** 把来源换成可读标签。 */
    public static String labelOf(String source) {
        // Blank input gives null, a known source gives its label, and an unknown one such as "
        // robot " comes back as "robot".
        if (source == null || source.isBlank()) {
            return null;
        }
        String normalized = normalize(source);
        for (BusinessRecordSource each : values()) {
            if (each.code.equals(normalized)) {
                return each.label;
            }
        }
        return source.trim();
    }

    /** 把全部枚举项给前端 / 文档用。 */
    public static List<Option> items() {
        // Each Option carries code, label and description, in the declaration order human, agent,
        // imported.
        return List.of(values()).stream()
                .map(each -> new Option(each.code, each.label, each.description))
                .toList();
    }

    /** 给前端用的枚举视图。 */
    public record Option(String code, String label, String description) {}
}
