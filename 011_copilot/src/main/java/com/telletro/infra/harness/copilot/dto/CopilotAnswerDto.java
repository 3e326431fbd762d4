/*
 * Request body for a user's reply to a clarification or confirmation. Only interactionType is
 * validated as non-blank; every other field may be null.
 */
package com.telletro.infra.harness.copilot.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 用户回答澄清/确认的请求 DTO。
 */
@Data
public class CopilotAnswerDto {

    /** 必填：被回答项的交互类型 */
    @NotBlank(message = "交互类型不能为空")
    private String interactionType;

    /** 数字员工ID */
    private Long operatorId;

    /** 回答列表：每一个澄清问题对应一个回答条目 */
    private List<ClarificationAnswerItem> answers;

    /** 确认类回答 */
    private Boolean confirmed;

    /** 调度时间配置回填 */
    private CopilotScheduleConfigDto scheduleConfig;

    /** 是否完成 */
    private Boolean completed;

    /** 原因说明 */
    private String reason;

    /** 业务结果 */
    private BusinessResult businessResult;

    /**
     * One entry per clarification question, matched by questionId. values is a list, so a
     * multi-choice answer can carry several strings.
     */
    @Data
    public static class ClarificationAnswerItem {
        /** 问题ID */
        private String questionId;

        /** 用户选择/填写的值 */
        private List<String> values;
    }

    /**
     * 业务结果
     */
    @Data
    public static class BusinessResult {
        /**
         * A nested result with its own confirmed flag and reason, separate from the top-level
         * ones, plus a free-form data map keyed by string.
         */
        private Boolean confirmed;
        private Map<String, Object> data;
        private String reason;
    }
}
