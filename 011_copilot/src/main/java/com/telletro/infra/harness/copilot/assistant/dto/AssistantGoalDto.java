/*
 * Carries the fields a client sends to create or update an assistant goal. Lombok generates its
 * accessors, equals and hashCode.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 价值主动助理目标新增/修改参数 DTO。
 */
@Data
public class AssistantGoalDto implements Serializable {

    /**
     * Fixes the serialization version id instead of letting Java derive it from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /** 业务主键。 */
    private String goalId;

    /** id 别名。 */
    private String id;

    /** 目标名称。 */
    private String goalName;

    /** 主动工作指令。 */
    private String instruction;

    /** 调度类型。 */
    private String scheduleType;

    /** 调度表达式。 */
    private String expression;

    /** 新建后是否立即规划一次。 */
    private Integer fireOnStart;

    /** 每次规划计划条数。 */
    private Integer maxItemsPerPlan;

}
