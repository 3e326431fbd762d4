/*
 * Maps one row of the assistant_goal table to a Lombok data object for MyBatis-Plus, while the
 * actable annotations define each column's type, length, nullability, indexes and unique keys.
 * Equality and hash code also cover the inherited base-entity fields.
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

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 副驾「目标」配置实体。
 *
 * <p>一条记录对应一个按调度（cron/interval）触发的副驾目标，
 * {@link #scheduledJobId} 指向其对应的影子定时任务。
 *
 * <p>唯一键：{@code uk_assistant_goal_goal_id}（goalId）、{@code uk_assistant_goal_name_key}（nameKey）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("assistant_goal")
@TableComment("AI 副驾目标")
public class AssistantGoalEntity extends InfraBaseEntity {

    /**
     * Required, and the unique key rejects a second row with the same value.
     */
    @TableField("goal_id")
    @Column(length = 64, comment = "目标业务ID(ago_雪花)", isNull = false)
    @Unique("uk_assistant_goal_goal_id")
    private String goalId;

    /**
     * Required and indexed, so filtering goals by their assistant can use the index.
     */
    @TableField("assistant_id")
    @Column(length = 64, comment = "所属副驾业务ID", isNull = false)
    @Index
    private String assistantId;

    @TableField("account_id")
    @Column(length = 64, comment = "归属用户ID", isNull = false)
    @Index
    private String accountId;

    @TableField("goal_name")
    @Column(length = 64, comment = "目标名称", isNull = false)
    private String goalName;

    /**
     * Limited to 40 characters, shorter than goalName, and unique under its own key.
     */
    @TableField("name_key")
    @Column(length = 40, comment = "目标名归一键(同副驾下不重复)", isNull = false)
    @Unique("uk_assistant_goal_name_key")
    private String nameKey;

    /**
     * MEDIUMTEXT holds instructions longer than a VARCHAR column would allow; the column is
     * nullable.
     */
    @TableField("instruction")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("指令正文(每次触发的输入)")
    private String instruction;

    @TableField("schedule_type")
    @Column(length = 32, comment = "调度类型:cron/interval", isNull = false)
    private String scheduleType;

    /**
     * The text is read according to scheduleType; it is nullable, unlike scheduleType.
     */
    @TableField("expression")
    @Column(length = 128, comment = "原始调度表达式")
    private String expression;

    /**
     * Integer rather than boolean, so the value may be 1, 0 or null.
     */
    @TableField("fire_on_start")
    @Column(comment = "启动即执行(1是/0否)")
    private Integer fireOnStart;

    /**
     * Stored as INT(11) and nullable, so a null means no limit value is set.
     */
    @TableField("max_items_per_plan")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("单次上屏条数上限")
    private Integer maxItemsPerPlan;

    @TableField("enabled")
    @Column(comment = "是否启用(1是/0否)")
    private Integer enabled;

    /**
     * Nullable and indexed, so a goal can be found from its scheduled job id.
     */
    @TableField("scheduled_job_id")
    @Column(length = 64, comment = "影子定时任务ID")
    @Index
    private String scheduledJobId;
}
