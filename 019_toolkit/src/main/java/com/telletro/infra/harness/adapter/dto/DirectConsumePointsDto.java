/*
 * A request to the platform's billing service to charge points for one finished task.
 */
package com.telletro.infra.harness.adapter.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class DirectConsumePointsDto {
    private Long orgId;
    private Long userId;
    private BigDecimal points;
    private String description;
    private String taskId;
    private String taskType;
    /** epoch 秒 */
    private Long timestamp;
}
