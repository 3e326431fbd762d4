/*
 * A scheduled job as the API and the callers see it: definition, schedule, owner and the latest
 * run bookkeeping; enabled is a Boolean and payload a JSON-like map.
 */
package com.telletro.infra.harness.scheduler.dto;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * 定时任务传输对象。
 */
@Data
public class ScheduledJobDto {

    private String id;

    private String jobId;

    private String jobName;

    private String jobType;

    private String description;

    private Boolean enabled;

    /** once / cron / interval */
    private String scheduleType;

    /** cron 表达式或间隔秒数 */
    private String expression;

    private String cronExpression;

    private Long intervalSeconds;

    /** 一次性任务的执行时间 */
    private Date runAt;

    private String timeZone;

    private String input;

    private Map<String, Object> payload;

    private String source;

    private String creatorUserId;

    private Long orgId;

    private Long operatorId;

    private Date lastRunTime;

    private String lastInstanceId;

    private String lastStatus;

    private Date nextFireTime;
}
