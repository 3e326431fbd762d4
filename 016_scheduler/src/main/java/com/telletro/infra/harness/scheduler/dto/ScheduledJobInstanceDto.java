/*
 * Carries one firing of a scheduled job: job fields plus org, operator, fire time and manual flag.
 */
package com.telletro.infra.harness.scheduler.dto;

import java.util.Date;

import lombok.Data;

/**
 * 调度执行实例投递对象。
 */
@Data
public class ScheduledJobInstanceDto {

    private String jobId;

    private String jobType;

    private String jobName;

    private String description;

    private String input;

    private String payloadJson;

    private String creatorUserId;

    private Long orgId;

    private Long operatorId;

    private Date fireTime;

    /**
     * Primitive, so it reads false unless set.
     */
    private boolean manualFired;
}
