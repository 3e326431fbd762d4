/*
 * Flattens an assistant goal entity into a serializable view that can also carry the goal's latest
 * run. The static from method copies every stored field from the entity but never sets lastRun, so
 * that field stays null unless a caller fills it afterwards.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 价值主动助理目标视图 DTO（携带最近一次运行）。
 */
@Data
public class AssistantGoalViewDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String goalId;
    private String assistantId;
    private String goalName;
    private String instruction;
    private String scheduleType;
    private String expression;
    private Integer fireOnStart;
    private Integer maxItemsPerPlan;
    private Integer enabled;
    private String scheduledJobId;
    private Date addTime;
    private Date updateTime;

    /** 最近一次运行（可能为空）。 */
    private AssistantRunDto lastRun;

    public static AssistantGoalViewDto from(AssistantGoalEntity entity) {
        // A null entity yields a null view instead of throwing.
        if (entity == null) return null;
        AssistantGoalViewDto view = new AssistantGoalViewDto();
        // Turns the entity id into its string form, so 42 becomes "42". A null id stays null
        // rather than becoming the text "null" that String.valueOf would produce.
        view.setId(entity.getId() == null ? null : String.valueOf(entity.getId()));
        view.setGoalId(entity.getGoalId());
        view.setAssistantId(entity.getAssistantId());
        view.setGoalName(entity.getGoalName());
        view.setInstruction(entity.getInstruction());
        view.setScheduleType(entity.getScheduleType());
        view.setExpression(entity.getExpression());
        view.setFireOnStart(entity.getFireOnStart());
        view.setMaxItemsPerPlan(entity.getMaxItemsPerPlan());
        view.setEnabled(entity.getEnabled());
        view.setScheduledJobId(entity.getScheduledJobId());
        view.setAddTime(entity.getAddTime());
        view.setUpdateTime(entity.getUpdateTime());
        return view;
    }
}
