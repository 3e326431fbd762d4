/*
 * Maps one row of assistant_plan_run, which records a single planning run for a copilot.
 * MyBatis-Plus binds each field to its column, and the actable annotations declare the column
 * types, lengths, nullability and indexes. A row points to its copilot through assistantId and to
 * its owner through accountId, and may point to a goal. Unique indexes on runId and dedupKey make
 * the database reject a second row carrying the same value.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * AI 副驾规划运行记录实体（assistant_plan_run）
 *
 * <p>dedup_key 为按天抢锁键，带唯一约束，用于防止重复 run。</p>
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@TableName("assistant_plan_run")
@TableComment("AI 副驾规划运行记录")
@ToString
public class AssistantPlanRunEntity extends InfraBaseEntity {

    /**
     * runId has its own unique index, separate from any inherited fields, so inserting a second
     * row with the same runId fails at the database.
     */
    @TableField("run_id")
    @Column(length = 64, comment = "运行记录ID(arun_雪花)", isNull = false)
    @Unique(value = "uk_assistant_plan_run_run_id")
    private String runId;

    @TableField("assistant_id")
    @Column(length = 64, comment = "副驾业务ID", isNull = false)
    @Index
    private String assistantId;

    /**
     * goalId and goalName are nullable columns, so a row with no goal is still valid; goalName is
     * stored on the row rather than looked up.
     */
    @TableField("goal_id")
    @Column(length = 64, comment = "目标业务ID(历史行为空)")
    @Index
    private String goalId;

    @TableField("goal_name")
    @Column(length = 64, comment = "目标名称快照")
    private String goalName;

    @TableField("account_id")
    @Column(length = 64, comment = "归属用户ID", isNull = false)
    @Index
    private String accountId;

    /**
     * The plan date is kept as a string in a 10-character column, exactly the width of yyyy-MM-dd
     * (4+1+2+1+2); any longer format would not fit.
     */
    @TableField("plan_date")
    @Column(length = 10, comment = "规划日期(yyyy-MM-dd)", isNull = false)
    @Index
    private String planDate;

    @TableField("trigger_type")
    @Column(length = 32, comment = "触发来源", isNull = false)
    private String triggerType;

    /**
     * Because this column is unique, only the first insert with a given key succeeds and later
     * ones fail, which is what makes it usable as a per-day lock. It is nullable, and MySQL unique
     * indexes allow many NULLs, so rows without a key never collide.
     */
    @TableField("dedup_key")
    @Column(length = 192, comment = "按天抢锁键(启动触发/按规则跳过)")
    @Unique(value = "uk_assistant_plan_run_dedup_key")
    private String dedupKey;

    @TableField("scheduled_job_id")
    @Column(length = 64, comment = "影子定时任务ID")
    private String scheduledJobId;

    @TableField("task_id")
    @Column(length = 64, comment = "本次运行的Agent任务ID")
    @Index
    private String taskId;

    @TableField("status")
    @Column(length = 20, comment = "运行状态", isNull = false)
    @Index
    private String status;

    @TableField("fail_reason")
    @Column(length = 512, comment = "未执行/跳过/解析失败原因")
    private String failReason;

    /**
     * The counts are Integer rather than int, so an unset count stays null instead of reading as
     * zero.
     */
    @TableField("raw_count")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("原始信号条数")
    private Integer rawCount;

    @TableField("dedup_count")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("去重后条数")
    private Integer dedupCount;

    @TableField("landed_count")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("新增上屏条数")
    private Integer landedCount;

    /**
     * finishTime is nullable, so a row that has no finish time recorded simply leaves it empty.
     */
    @TableField("finish_time")
    @ColumnType(value = MySqlTypeConstant.DATETIME, length = 18)
    @ColumnComment("进入终态时间")
    private Date finishTime;
}
