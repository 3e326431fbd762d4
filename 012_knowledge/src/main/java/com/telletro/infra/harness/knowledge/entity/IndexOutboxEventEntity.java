/*
 * One row of the index_outbox_event table: a pending change (INDEX or DELETE of a DOCUMENT or
 * KNOWLEDGE_BASE) that IndexDispatcher carries to the search index, with its delivery status
 * (PENDING/DONE/FAILED), retry count and last error. id and update_time come from BaseEntity.
 */
package com.telletro.infra.harness.knowledge.entity;

import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 索引事件发件箱实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("index_outbox_event")
@Table(comment = "索引事件发件箱")
public class IndexOutboxEventEntity extends BaseEntity {

    @TableField("event_type")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 16)
    @ColumnComment("事件类型：INDEX/DELETE")
    private String eventType;

    @TableField("target_type")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("目标类型：DOCUMENT/KNOWLEDGE_BASE")
    private String targetType;

    @TableField("target_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("目标ID")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long targetId;

    @Index
    @TableField("status")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 16)
    @ColumnComment("状态：PENDING/DONE/FAILED")
    private String status;

    @TableField("retry_count")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("重试次数")
    private Integer retryCount;

    @TableField("error_msg")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("最后一次失败信息")
    private String errorMsg;
}
