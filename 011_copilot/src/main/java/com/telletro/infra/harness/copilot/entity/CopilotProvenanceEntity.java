/*
 * One provenance record per finished round in copilot_provenance: the task and round it belongs
 * to, the entry source, the final status and answer, and the payload JSON (input, plan, tool
 * chain, steers, confirmations, usage). createdAt is epoch milliseconds.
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
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Mapped to copilot_provenance by MyBatis-Plus, with columns defined by the actable annotations;
 * equals and hashCode include the inherited fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("copilot_provenance")
@TableComment("Agent 回合溯源表")
public class CopilotProvenanceEntity extends InfraBaseEntity {

    /**
     * Unique business key of up to 100 characters, longer than the 64 allowed for taskId.
     */
    @TableField("provenance_id")
    @Column(length = 100, comment = "溯源业务ID", isNull = false)
    @Unique
    private String provenanceId;

    /**
     * Required and indexed, so all rounds of a task can be found without a full scan.
     */
    @TableField("task_id")
    @Column(length = 64, comment = "任务ID", isNull = false)
    @Index
    private String taskId;

    /**
     * Which round of the task this record covers.
     */
    @TableField("round_no")
    @ColumnComment("轮次序号")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    private Integer roundNo;

    @TableField("source")
    @Column(length = 32, comment = "入口来源")
    private String source;

    /**
     * Either completed or failed per the column comment.
     */
    @TableField("status")
    @Column(length = 20, comment = "状态 completed/failed")
    private String status;

    @TableField("category")
    @Column(length = 64, comment = "分类")
    private String category;

    /**
     * Both the answer and the JSON payload are MEDIUMTEXT, with room for about 16 MB each, more
     * than the TEXT columns of the command record.
     */
    @TableField("final_answer")
    @ColumnComment("最终回答")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String finalAnswer;

    /**
     * The payload is stored as one JSON string, so its parts can only be reached by parsing it.
     */
    @TableField("payload")
    @ColumnComment("溯源载荷JSON")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String payload;

    /**
     * Epoch milliseconds, and indexed, unlike the time fields of the command record.
     */
    @TableField("created_at")
    @ColumnComment("创建时间（毫秒）")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @Index
    private Long createdAt;
}
