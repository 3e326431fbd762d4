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
 * Agent 任务事件流实体
 */
@Data
@TableName("copilot_task_event")
@TableComment("Agent 任务事件流表")
@EqualsAndHashCode(callSuper = true)
public class CopilotTaskEventEntity extends InfraBaseEntity {

    /** 任务ID */
    @TableField("task_id")
    @Column(length = 64, comment = "任务ID", isNull = false)
    @Index
    private String taskId;

    /** 事件序号（每任务单调递增） */
    @TableField("seq")
    @Column(comment = "事件序号(每任务单调递增)", isNull = false)
    @Index
    private Long seq;

    /** 事件类型 */
    @TableField("event_type")
    @Column(length = 64, comment = "事件类型")
    private String eventType;

    /** 事件 JSON */
    @TableField("data_json")
    @ColumnComment("事件JSON")
    @ColumnType(value = MySqlTypeConstant.MEDIUMTEXT)
    private String dataJson;

    /** 事件时间戳（毫秒） */
    @TableField("event_timestamp")
    @Column(comment = "事件时间戳(毫秒)")
    @Index
    private Long eventTimestamp;
}
