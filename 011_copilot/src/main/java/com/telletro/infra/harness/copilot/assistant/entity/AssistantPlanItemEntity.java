/*
 * Maps one row of the assistant_plan_item table through MyBatis-Plus, while the actable
 * annotations describe its columns, indexes and two unique keys for schema generation. Lombok
 * generates the accessors, and equals/hashCode also compare the fields inherited from
 * InfraBaseEntity. Each row ties one plan item to a run, assistant, goal and owning account for
 * one planDate, and carries its urgency, evidence, confidence and a suggested action kept as text.
 */
package com.telletro.infra.harness.copilot.assistant.entity;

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

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * AI 副驾规划条目实体。
 * fingerprint 唯一，作为幂等指纹。
 */
@EqualsAndHashCode(callSuper = true)
@Data
@TableName("assistant_plan_item")
@TableComment("AI 副驾规划条目")
public class AssistantPlanItemEntity extends InfraBaseEntity {

    /**
     * Unique across the table, so inserting a second row with the same planItemId is rejected by
     * the database.
     */
    @TableField("plan_item_id")
    @Column(length = 64, comment = "条目业务ID(apl_雪花)", isNull = false)
    @Unique("uk_assistant_plan_item_plan_item_id")
    private String planItemId;

    @TableField("run_id")
    @Column(length = 64, comment = "所属运行记录ID")
    @Index
    private String runId;

    @TableField("assistant_id")
    @Column(length = 64, comment = "副驾业务ID", isNull = false)
    @Index
    private String assistantId;

    /**
     * Unlike assistantId and accountId, this column is not declared non-null, so callers must
     * allow a missing goal.
     */
    @TableField("goal_id")
    @Column(length = 64, comment = "目标业务ID(历史行为空)")
    @Index
    private String goalId;

    @TableField("account_id")
    @Column(length = 64, comment = "归属用户ID", isNull = false)
    @Index
    private String accountId;

    /**
     * Kept as 10-character text in yyyy-MM-dd form, so string comparison and sorting follow
     * calendar order.
     */
    @TableField("plan_date")
    @Column(length = 10, comment = "规划日期(yyyy-MM-dd)", isNull = false)
    @Index
    private String planDate;

    @TableField("title")
    @Column(length = 200, comment = "结论一句话", isNull = false)
    private String title;

    @TableField("detail")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("展开说明")
    private String detail;

    @TableField("urgency")
    @Column(length = 20, comment = "紧急度(三档)", isNull = false)
    private String urgency;

    @TableField("evidence")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("依据原文")
    private String evidence;

    @TableField("data_source")
    @Column(length = 512, comment = "数据源说明")
    private String dataSource;

    /**
     * Nothing here enforces the 0-100 range named in the column comment.
     */
    @TableField("confidence")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("置信度0-100")
    private Integer confidence;

    /**
     * Stored as raw JSON text and never parsed by this entity.
     */
    @TableField("suggested_action")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("建议动作JSON(label/kind/payload)")
    private String suggestedAction;

    @TableField("status")
    @Column(length = 20, comment = "处理状态", isNull = false)
    @Index
    private String status;

    @TableField("task_id")
    @Column(length = 64, comment = "关联Agent任务ID")
    @Index
    private String taskId;

    /**
     * The unique index makes a repeated insert with the same fingerprint fail instead of adding a
     * duplicate item.
     */
    @TableField("fingerprint")
    @Column(length = 64, comment = "幂等指纹", isNull = false)
    @Unique("uk_assistant_plan_item_fingerprint")
    private String fingerprint;

    @TableField("handled_time")
    @ColumnType(value = MySqlTypeConstant.DATETIME, length = 18)
    @ColumnComment("处置时间")
    private Date handledTime;

}
