/*
 * Filters and paging for the scheduled job list.
 */
package com.telletro.infra.harness.scheduler.dto;

import lombok.Data;

/**
 * 定时任务查询条件。
 */
@Data
public class ScheduledJobQueryDto {

    private String jobType;

    private String creatorUserId;

    private Boolean enabled;

    /** 名称 / 描述 / 指令关键字 */
    private String keyword;

    private Integer pageNum;

    private Integer pageSize;
}
