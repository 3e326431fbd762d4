/*
 * One step of a task's plan: id, title, description, status (pending / in_progress / completed /
 * failed ...) and the epoch milliseconds it started and ended.
 */
package com.telletro.infra.harness.copilot.dto;

import lombok.Data;

@Data
public class CopilotPlanItemDto {

    private String id;

    private String title;

    private String description;

    private String status;

    private Long startTime;

    private Long endTime;
}
