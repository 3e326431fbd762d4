package com.telletro.infra.harness.copilot.assistant.dto;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

/**
 * 助理计划项查询条件。
 */
@Data
public class AssistantPlanQueryDto implements Serializable {
    /** 序列化版本号。 */
    @Serial
    private static final long serialVersionUID = 1L;

    /** 页码。 */
    private Integer pageNum = 1;

    /** 每页数量。 */
    private Integer pageSize = 20;

    /** 计划日期。 */
    private String planDate;

    /** 所属主线 ID。 */
    private String goalId;

    /** 紧急程度。 */
    private String urgency;

    /** 状态筛选。 */
    private String status;

    /** 关键字搜索。 */
    private String keyword;
}
