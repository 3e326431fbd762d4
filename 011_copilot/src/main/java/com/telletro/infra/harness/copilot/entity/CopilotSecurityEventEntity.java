/*
 * Maps one row of copilot_security_event, which records that a piece of external content matched a
 * signal during a task. Lombok generates the accessors, and equality also compares the
 * InfraBaseEntity fields. The table-creation annotations index task_id, source, signal_code,
 * category and occurred_at, so events can be filtered by task, origin, signal, category or time.
 */
package com.telletro.infra.harness.copilot.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 外部内容安全留痕表实体。
 * <p>
 * 记录外部内容命中特征的事件，保存特征编码、来源与清洗截断后的片段。
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("copilot_security_event")
@TableComment("Agent 外部内容安全留痕表")
public class CopilotSecurityEventEntity extends InfraBaseEntity {

    /**
     * Required (NOT NULL) and capped at 64 characters; this ties each event to exactly one task.
     */
    @TableField("task_id")
    @Column(length = 64, comment = "任务ID", isNull = false)
    @Index
    private String taskId;

    @TableField("source")
    @Column(length = 32, comment = "命中来源")
    @Index
    private String source;

    @TableField("tool_name")
    @Column(length = 128, comment = "工具名")
    private String toolName;

    @TableField("tool_call_id")
    @Column(length = 64, comment = "工具调用ID")
    private String toolCallId;

    /**
     * Also NOT NULL, so an event cannot be saved without a signal code of at most 64 characters.
     */
    @TableField("signal_code")
    @Column(length = 64, comment = "特征编码", isNull = false)
    @Index
    private String signalCode;

    @TableField("category")
    @Column(length = 32, comment = "特征大类")
    @Index
    private String category;

    @TableField("severity")
    @Column(length = 16, comment = "严重度")
    private String severity;

    /**
     * TEXT column with no length cap in this class, so any size limit comes only from the database
     * type.
     */
    @TableField("excerpt")
    @ColumnComment("命中片段(已清洗截断)")
    @ColumnType(MySqlTypeConstant.TEXT)
    private String excerpt;

    /**
     * Boxed Long, so the value stays null when unset rather than defaulting to zero.
     */
    @TableField("occurred_at")
    @Column(comment = "命中时间(毫秒)")
    @Index
    private Long occurredAt;
}
