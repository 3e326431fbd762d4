/*
 * One sandbox command run by a task in copilot_command_record: its per-task seq, type, command
 * text, status, captured stdout/stderr, start time (epoch ms) and duration.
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
 * MyBatis-Plus maps the class to copilot_command_record, and the actable annotations on each field
 * give its column type, length and nullability; equals and hashCode also compare the inherited
 * fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("copilot_command_record")
@TableComment("Agent 沙箱命令记录表")
public class CopilotCommandRecordEntity extends InfraBaseEntity {

    /**
     * Required and indexed, at most 64 characters, so the rows of one task can be looked up by it.
     */
    @TableField("task_id")
    @Column(length = 64, comment = "任务ID", isNull = false)
    @Index
    private String taskId;

    /**
     * Numbers the commands within one task and is stored as BIGINT.
     */
    @TableField("seq")
    @ColumnComment("任务内序号")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    private Long seq;

    @TableField("type")
    @Column(length = 32, comment = "命令类型")
    private String type;

    @TableField("command")
    @ColumnComment("命令文本")
    @ColumnType(MySqlTypeConstant.TEXT)
    private String command;

    /**
     * One of RUNNING, SUCCESS or FAILED per the column comment, in at most 20 characters.
     */
    @TableField("status")
    @Column(length = 20, comment = "状态 RUNNING/SUCCESS/FAILED")
    private String status;

    /**
     * Captured output goes to a MySQL TEXT column, which holds up to 65535 bytes.
     */
    @TableField("stdout")
    @ColumnComment("标准输出")
    @ColumnType(MySqlTypeConstant.TEXT)
    private String stdout;

    @TableField("stderr")
    @ColumnComment("标准错误")
    @ColumnType(MySqlTypeConstant.TEXT)
    private String stderr;

    /**
     * Epoch milliseconds when the command started; the end time is startTime plus durationMs.
     */
    @TableField("start_time")
    @ColumnComment("开始时间（毫秒）")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    private Long startTime;

    @TableField("duration_ms")
    @ColumnComment("耗时（毫秒）")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    private Long durationMs;
}
