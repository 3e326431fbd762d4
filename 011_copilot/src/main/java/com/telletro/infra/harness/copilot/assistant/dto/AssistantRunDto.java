/*
 * Builds a read-only, serializable view of an assistant generation run by copying an
 * AssistantPlanRunEntity field by field in the static from factory. Lombok supplies the accessors
 * and the no-argument constructor used there. Values are passed through unchanged, with no
 * conversion or defaults.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 助手生成任务视图模型。
 */
@Data
@NoArgsConstructor
public class AssistantRunDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the run's runId, not a separate row key, because from fills it from getRunId.
     */
    private String id;

    private String assistantId;

    private String goalId;

    private String goalName;

    private String planDate;

    private String triggerType;

    private String status;

    private String failReason;

    /**
     * The raw, dedup and landed counts are copied as they are; this class does not check or derive
     * any relation between them, and each may be null.
     */
    private Integer rawCount;

    private Integer dedupCount;

    private Integer landedCount;

    private String taskId;

    private String scheduledJobId;

    private Date addTime;

    private Date finishTime;

    /**
     * 从助手生成任务实体转换为只读视图模型。
     *
     * @param entity 助手生成任务实体
     * @return 视图模型，入参为 null 时返回 null
     */
    public static AssistantRunDto from(AssistantPlanRunEntity entity) {
        // A null entity returns null instead of an empty view, so a missing run stays easy to tell
        // apart.
        if (entity == null) {
            return null;
        }
        AssistantRunDto dto = new AssistantRunDto();
        // The view's id is filled from getRunId, so clients address a run by its run identifier.
        dto.setId(entity.getRunId());
        dto.setAssistantId(entity.getAssistantId());
        dto.setGoalId(entity.getGoalId());
        dto.setGoalName(entity.getGoalName());
        dto.setPlanDate(entity.getPlanDate());
        dto.setTriggerType(entity.getTriggerType());
        dto.setStatus(entity.getStatus());
        dto.setFailReason(entity.getFailReason());
        dto.setRawCount(entity.getRawCount());
        dto.setDedupCount(entity.getDedupCount());
        dto.setLandedCount(entity.getLandedCount());
        dto.setTaskId(entity.getTaskId());
        dto.setScheduledJobId(entity.getScheduledJobId());
        dto.setAddTime(entity.getAddTime());
        dto.setFinishTime(entity.getFinishTime());
        return dto;
    }

}
