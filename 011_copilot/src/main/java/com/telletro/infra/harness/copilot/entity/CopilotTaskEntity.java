/*
 * Maps one agent task record to the copilot_task table through MyBatis-Plus, while the actable
 * annotations set each column's type, length and unique key when the schema is built. Lombok
 * generates the accessors, and equals/hashCode also compare the fields inherited from
 * InfraBaseEntity.
 */
package com.telletro.infra.harness.copilot.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 任务记录实体
 */
@Data
@TableName("copilot_task")
@TableComment("Agent 任务记录表")
@EqualsAndHashCode(callSuper = true)
public class CopilotTaskEntity extends InfraBaseEntity {

    /**
     * Required and unique under uk_copilot_task_task_id, so saving a second row with the same
     * taskId fails at the database.
     */
    @TableField("task_id")
    @Column(length = 64, comment = "任务ID", isNull = false)
    @Unique("uk_copilot_task_task_id")
    private String taskId;

    @TableField("title")
    @Column(length = 255, comment = "任务标题")
    private String title;

    /**
     * Holds at most 255 characters, so longer message text does not fit this column.
     */
    @TableField("last_message")
    @Column(length = 255, comment = "最后一条消息")
    private String lastMessage;

    @TableField("user_id")
    @Column(length = 64, comment = "所属用户ID")
    private String userId;

    @TableField("status")
    @Column(length = 32, comment = "任务状态")
    private String status;

    @TableField("work_dir")
    @Column(length = 512, comment = "工作目录")
    private String workDir;

    @TableField("model_id")
    @Column(length = 128, comment = "模型ID")
    private String modelId;

    @TableField("source")
    @Column(length = 32, comment = "任务来源")
    private String source;

    @TableField("scheduled_job_id")
    @Column(length = 64, comment = "定时任务ID")
    private String scheduledJobId;

    @TableField("elapsed_seconds")
    @Column(comment = "已耗时(秒)")
    private Long elapsedSeconds;

    /**
     * Stored as a DATETIME column rather than a plain date, so the time of completion is kept too.
     */
    @TableField("completed_at")
    @ColumnComment("完成时间")
    @ColumnType(value = MySqlTypeConstant.DATETIME, length = 18)
    private Date completedAt;

    /**
     * MEDIUMTEXT instead of a length-limited column, so a report can be far longer than the
     * 255-character fields.
     */
    @TableField("report")
    @ColumnComment("任务报告")
    @ColumnType(value = MySqlTypeConstant.MEDIUMTEXT)
    private String report;

    /**
     * Flag stored as 1 or 0 per its column comment; being boxed, it may also be null.
     */
    @TableField("waiting_for_interaction")
    @Column(comment = "是否等待用户交互(1是/0否)")
    private Integer waitingForInteraction;

    @TableField("pending_interaction_type")
    @Column(length = 64, comment = "待交互类型")
    private String pendingInteractionType;

    /**
     * Plan items are kept as one JSON string; this entity never parses it.
     */
    @TableField("plan_items_json")
    @ColumnComment("计划项JSON")
    @ColumnType(value = MySqlTypeConstant.MEDIUMTEXT)
    private String planItemsJson;

    @TableField("process_definition_id")
    @Column(comment = "工作流流程定义ID")
    private Long processDefinitionId;

    @TableField("owner_node")
    @Column(length = 128, comment = "执行节点标识")
    private String ownerNode;
}
