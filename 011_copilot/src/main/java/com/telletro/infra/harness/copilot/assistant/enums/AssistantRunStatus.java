/*
 * Lists run-record states with label and tag colour, exposes them as options, and decides terminal
 * states by checking a code against TERMINAL. TERMINAL and Code repeat the codes as strings, so
 * they must change together with the constants.
 */
package com.telletro.infra.harness.copilot.assistant.enums;

import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * 运行记录状态 — 收口魔法字符串。
 *
 * <p>pending / running 为非终态，completed / failed / skipped 为终态。</p>
 */
@Getter
public enum AssistantRunStatus {

    PENDING("pending", "待执行", "info"),
    RUNNING("running", "执行中", "warning"),
    COMPLETED("completed", "已完成", "success"),
    /**
     * Counted as terminal through TERMINAL, so isTerminal("failed") is true.
     */
    FAILED("failed", "未执行", "danger"),
    SKIPPED("skipped", "已跳过", "info");

    /** 终态 code 集合 */
    public static final List<String> TERMINAL = List.of(COMPLETED.code, FAILED.code, SKIPPED.code);

    /**
     * Options keep declaration order, non-terminal states first.
     */
    public static List<Option> items() {
        return Stream.of(values()).map(t -> new Option(t.code, t.label, t.tagType)).toList();
    }

    public static boolean isTerminal(String status) {
        // Trims and lowercases instead of validating against values(), so "  COMPLETED " gives
        // true, "pending" gives false and null gives false without throwing.
        return status != null && TERMINAL.contains(status.trim().toLowerCase());
    }

    private final String code;

    private final String label;

    /** 前端标签着色（info/warning/success/danger） */
    private final String tagType;

    AssistantRunStatus(String code, String label, String tagType) {
        this.code = code;
        this.label = label;
        this.tagType = tagType;
    }

    /** 字面量常量 — 注解 / 静态校验用；与枚举 code 一致 */
    public static final class Code {
        public static final String PENDING = "pending";
        public static final String RUNNING = "running";
        public static final String COMPLETED = "completed";
        public static final String FAILED = "failed";
        public static final String SKIPPED = "skipped";

        private Code() {
        }
    }

    public record Option(String code, String label, String tagType) {
    }
}
