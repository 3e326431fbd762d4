/*
 * Maps the scheduled_job table through MyBatis-Plus and declares its column types and lengths with
 * the actable annotations. Each row holds a job's identity and payload, one of three schedule
 * forms (runAt for once, the normalized cronExpression for cron, intervalSeconds for interval), an
 * enabled flag and owner. It also keeps bookkeeping for the latest run and the next fire time.
 * Lombok generates the accessors, and equals/hashCode also cover the inherited base entity fields.
 */
package com.telletro.infra.harness.scheduler.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 定时任务定义实体。
 *
 * 记录任务是什么、按什么时间触发、最近一次/下一次触发时间，以及最近一次执行结果。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("scheduled_job")
@TableComment("定时任务定义表")
@ToString
public class ScheduledJobEntity extends InfraBaseEntity {

    /**
     * This is the only column this class declares as not-null.
     */
    @TableField(value = "job_id")
    @Column(length = 64 , comment = "定时任务业务ID" , isNull = false)
    private String jobId;

    @TableField(value = "job_type")
    @Column(length = 64 , comment = "任务类型")
    private String jobType;

    @TableField(value = "job_name")
    @Column(length = 255 , comment = "任务名称")
    private String jobName;

    @TableField(value = "description")
    @Column(length = 512 , comment = "任务描述")
    private String description;

    /**
     * MEDIUMTEXT instead of a bounded varchar, so trigger input is not capped by a column length.
     */
    @TableField(value = "input")
    @ColumnComment("触发输入内容")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String input;

    /**
     * Also MEDIUMTEXT, so type-specific JSON of any practical size fits.
     */
    @TableField(value = "payload_json")
    @ColumnComment("类型扩展参数JSON")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String payloadJson;

    @TableField(value = "schedule_type")
    @Column(length = 32 , comment = "调度类型:once/cron/interval")
    private String scheduleType;

    /**
     * The raw expression is kept next to its normalized cron form, and both are capped at 128
     * characters.
     */
    @TableField(value = "expression")
    @Column(length = 128 , comment = "原始调度表达式")
    private String expression;

    @TableField(value = "cron_expression" , updateStrategy = FieldStrategy.ALWAYS)
    @Column(length = 128 , comment = "归一化cron表达式")
    private String cronExpression;

    /**
     * Boxed Long, so a row with no interval can store null.
     */
    @TableField(value = "interval_seconds" , updateStrategy = FieldStrategy.ALWAYS)
    @Column(comment = "间隔秒数(interval类型)")
    private Long intervalSeconds;

    @TableField(value = "run_at" , updateStrategy = FieldStrategy.ALWAYS)
    @ColumnComment("一次性任务的计划执行时间")
    @ColumnType(value = MySqlTypeConstant.DATETIME , length = 18)
    private Date runAt;

    @TableField(value = "time_zone")
    @Column(length = 64 , comment = "触发时区")
    private String timeZone;

    /**
     * Stored as an Integer rather than a boolean, and because it is boxed it may also be null.
     */
    @TableField(value = "enabled")
    @Column(comment = "是否启用(1是/0否)")
    private Integer enabled;

    @TableField(value = "source")
    @Column(length = 32 , comment = "创建来源:human/agent")
    private String source;

    @TableField(value = "creator_user_id")
    @Column(length = 64 , comment = "归属用户ID")
    private String creatorUserId;

    /**
     * These last-run fields describe only the most recent run, and each new run overwrites them.
     */
    @TableField(value = "last_run_time")
    @ColumnComment("最近一次触发时间")
    @ColumnType(value = MySqlTypeConstant.DATETIME , length = 18)
    private Date lastRunTime;

    @TableField(value = "last_instance_id")
    @Column(length = 64 , comment = "最近一次运行实例ID")
    private String lastInstanceId;

    @TableField(value = "last_status")
    @Column(length = 32 , comment = "最近一次运行状态")
    private String lastStatus;

    /**
     * FieldStrategy.ALWAYS makes updates write this column even when it is null, so setting null
     * clears a stored time. Fields using the default strategy skip nulls on update.
     */
    @TableField(value = "next_fire_time" , updateStrategy = FieldStrategy.ALWAYS)
    @ColumnComment("下次触发时间")
    @ColumnType(value = MySqlTypeConstant.DATETIME , length = 18)
    private Date nextFireTime;
}
