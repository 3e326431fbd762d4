/*
 * Holds a list of clarification questions, each with its own list of selectable options and a
 * multi-select flag. All three classes are mutable Lombok data holders with no logic.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.List;

import lombok.Data;

@Data
public class CopilotClarificationDto {

    private List<ClarificationQuestionDto> questions;

    @Data
    public static class ClarificationQuestionDto {
        private String questionId;
        private String question;
        private List<QuestionOptionDto> options;
        private boolean multiSelect;
    }

    @Data
    public static class QuestionOptionDto {
        private String label;
        private String value;
        private boolean custom;
    }
}
