/*
 * The scheduled-task card that add_scheduled_task proposes and the user confirms or edits: name,
 * description, the input the task runs with, schedule type and its expression.
 */
package com.telletro.infra.harness.copilot.dto;

import lombok.Data;

@Data
public class CopilotScheduleConfigDto {

    private String name;

    private String description;

    private String input;

    private String scheduleType;

    private String expression;
}
