/*
 * Maps one recommended-question row of the assistant_question table through MyBatis-Plus field
 * mappings, while the actable annotations describe the columns, indexes and unique keys the table
 * is built with. Lombok generates accessors, a no-argument constructor and an equals/hashCode that
 * also covers the inherited base fields.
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
import lombok.NoArgsConstructor;

/**
 * 副驾推荐问题实体（assistant_question）。
 *
 * <p>question_id 为问题业务ID（{@code aq_} + 雪花），唯一；{@code run_id} 关联所属运行记录；
 * {@code goal_id} 关联目标，历史行为空；fingerprint 为幂等指纹，唯一键保证同一推荐不重复落库。
 * status 取 new / clicked，点开时记录 clickedTime。继承 InfraBaseEntity。</p>
 */
@Data
@TableName("assistant_question")
@TableComment("AI 副驾推荐问题")
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class AssistantQuestionEntity extends InfraBaseEntity {

    /**
     * Not null and unique across the table, so two rows never share a question ID; inserting an
     * existing one is rejected through uk_assistant_question_question_id.
     */
    @TableField("question_id")
    @Column(length = 64, comment = "问题业务ID(aq_雪花)", isNull = false)
    @Unique(value = "uk_assistant_question_question_id")
    private String questionId;

    /**
     * Nullable, unlike assistantId and accountId, so a question can be stored without a run; the
     * index serves lookups by run.
     */
    @TableField("run_id")
    @Column(length = 64, comment = "所属运行记录ID")
    @Index
    private String runId;

    @TableField("assistant_id")
    @Column(length = 64, comment = "副驾业务ID", isNull = false)
    @Index
    private String assistantId;

    @TableField("goal_id")
    @Column(length = 64, comment = "目标业务ID(历史行为空)")
    private String goalId;

    @TableField("account_id")
    @Column(length = 64, comment = "归属用户ID", isNull = false)
    @Index
    private String accountId;

    /**
     * Length 10 exactly fits the yyyy-MM-dd text; because it is a string, sorting is lexical,
     * which matches date order only for that zero-padded form.
     */
    @TableField("plan_date")
    @Column(length = 10, comment = "产出日期(yyyy-MM-dd)", isNull = false)
    @Index
    private String planDate;

    @TableField("question")
    @Column(length = 256, comment = "推荐问题一句话", isNull = false)
    private String question;

    @TableField("reason")
    @Column(length = 512, comment = "推荐理由")
    private String reason;

    /**
     * Holds the AssistantQuestionStatus codes as plain text, so this mapping itself rejects no
     * other value.
     */
    @TableField("status")
    @Column(length = 20, comment = "状态(new/clicked)", isNull = false)
    @Index
    private String status;

    /**
     * A second unique key independent of questionId: a row with a fresh questionId but a repeated
     * fingerprint is still refused.
     */
    @TableField("fingerprint")
    @Column(length = 64, comment = "幂等指纹", isNull = false)
    @Unique(value = "uk_assistant_question_fingerprint")
    private String fingerprint;

    /**
     * Without isNull=false this column stays null until a click is recorded.
     */
    @TableField("clicked_time")
    @ColumnType(value = MySqlTypeConstant.DATETIME, length = 18)
    @ColumnComment("点开时间")
    private Date clickedTime;

}
