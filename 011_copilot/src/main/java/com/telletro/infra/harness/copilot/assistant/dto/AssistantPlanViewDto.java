/*
 * Bundles everything one page needs into a single serializable payload: the assistant's identity,
 * today's plan date and items, whether a run is in progress, and the raw, deduplicated and landed
 * item counts. Lombok @Data generates accessors, equals, hashCode and toString for every field. A
 * freshly built instance has an empty items list rather than null.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 页面级聚合载荷。
 * <p>
 * 一次性把"助理对象 + 今日计划 + 计划项"打包给前端。
 * </p>
 */
@Data
public class AssistantPlanViewDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否已创建计划 */
    private boolean opened;

    private String assistantId;
    private String assistantName;
    private String avatarKey;
    private String avatarUrl;

    /**
     * These fields use boxed Boolean and Integer, unlike the primitive opened and running flags,
     * so they stay null until a value is set.
     */
    private Boolean enabled;
    private Integer goalCount;

    /** 今日计划日期 */
    private String planDate;

    /** 计划项列表 */
    private List<AssistantPlanItemDto> items = new ArrayList<>();

    /** 当前计划是否在执行中。 */
    private boolean running;

    /** 当前正在执行的 runId。 */
    private String runningRunId;

    /** 当前执行 run 命中的 taskId。 */
    private String runningTaskId;

    /** 当前执行 run 的开始时间。 */
    private Date runningSince;

    /** 当前执行 run 命中的目标名称。 */
    private String runningGoalName;

    /** 今日原始生成的 item 总数 */
    private Integer rawCount;
    /** 去重后的 item 数 */
    private Integer dedupCount;
    /** 落地的 item 数 */
    private Integer landedCount;

    /** 提示文案 */
    private String note;
}
