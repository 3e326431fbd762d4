package com.telletro.infra.harness.copilot.assistant.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 助理计划项查询结果。
 */
@Data
public class AssistantPlanItemDto implements Serializable {

    /** 序列化版本号。 */
    @Serial
    private static final long serialVersionUID = 1L;

    /** 计划项ID。 */
    private String id;

    /** 所属巡检运行 ID。 */
    private String runId;

    /** 所属助理 ID。 */
    private String assistantId;

    /** 所属主线 ID。 */
    private String goalId;

    /** 所属计划日期。 */
    private String planDate;

    /** 计划项标题。 */
    private String title;

    /** 计划项详情。 */
    private String detail;

    /** 紧急程度。 */
    private String urgency;

    /** 证据快照文本。 */
    private String evidence;

    /** 数据来源。 */
    private String dataSource;

    /** 置信度。 */
    private Integer confidence;

    /** 建议下一步动作。 */
    private String suggestedAction;

    /** 状态。 */
    private String status;

    /** 关联任务 ID。 */
    private String taskId;

    /** 创建时间。 */
    private Date addTime;

    /** 最后处理时间。 */
    private Date handledTime;

}
