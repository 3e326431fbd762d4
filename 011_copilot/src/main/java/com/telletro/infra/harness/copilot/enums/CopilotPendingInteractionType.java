/*
 * Three kinds of pending user interaction, each with a code and a label exposed through Lombok
 * getters; no code lookup or Jackson mapping is defined here.
 */
package com.telletro.infra.harness.copilot.enums;

import lombok.Getter;

/**
 * 等待用户处理的交互类型。
 */
@Getter
public enum CopilotPendingInteractionType {

    CLARIFICATION("clarification", "等待用户回答问题"),
    SCHEDULE_CONFIRM("schedule_confirm", "等待用户确认定时任务"),
    BROWSER_ACTION("browser_action", "等待用户完成外部系统操作");

    private final String code;
    private final String label;

    CopilotPendingInteractionType(String code, String label) {
        this.code = code;
        this.label = label;
    }
}
