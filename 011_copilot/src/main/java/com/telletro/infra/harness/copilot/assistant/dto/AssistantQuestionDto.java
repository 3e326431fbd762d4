/*
 * Read-only view of one question the assistant suggests asking: its id (the questionId), the
 * question text and reason, the goal and run it came from, status and when it was clicked.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

import com.telletro.infra.harness.copilot.assistant.entity.AssistantQuestionEntity;

import java.util.Date;

import lombok.Data;

@Data
public class AssistantQuestionDto {

    private String id;

    private String assistantId;

    private String goalId;

    private String runId;

    private String planDate;

    private String question;

    private String reason;

    private String status;

    private Date clickedTime;

    private Date addTime;

    /** Null for a null entity. */
    public static AssistantQuestionDto from(AssistantQuestionEntity entity) {
        if (entity == null) {
            return null;
        }
        AssistantQuestionDto dto = new AssistantQuestionDto();
        dto.setId(entity.getQuestionId());
        dto.setAssistantId(entity.getAssistantId());
        dto.setGoalId(entity.getGoalId());
        dto.setRunId(entity.getRunId());
        dto.setPlanDate(entity.getPlanDate());
        dto.setQuestion(entity.getQuestion());
        dto.setReason(entity.getReason());
        dto.setStatus(entity.getStatus());
        dto.setClickedTime(entity.getClickedTime());
        dto.setAddTime(entity.getAddTime());
        return dto;
    }
}
