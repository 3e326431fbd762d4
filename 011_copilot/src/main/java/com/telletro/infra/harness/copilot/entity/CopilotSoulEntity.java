/*
 * Maps the single persona row per account in copilot_soul: three large text documents plus a flag
 * that switches the policy document on or off. A unique constraint on account_id allows only one
 * row per account, so saving a second row for the same account fails at the database instead of
 * creating a duplicate.
 */
package com.telletro.infra.harness.copilot.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Agent 灵魂定义表实体
 * <p>
 * 为不同用户维护独立的 Agent 人格配置（SOUL/USER/POLICY）。
 * <ul>
 *   <li>account_id 唯一：每个用户仅一份灵魂定义；</li>
 *   <li>policy_content（POLICY.md）是<b>固定准则</b>，Agent 只读，是否启用见 {@code policy_enabled}。</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("copilot_soul")
@TableComment("Agent 灵魂定义表")
public class CopilotSoulEntity extends InfraBaseEntity {

    /**
     * Required, and lookups by account rely on the unique index generated from this annotation.
     */
    @TableField("account_id")
    @Column(length = 64, comment = "所属用户ID", isNull = false)
    @Unique
    private String accountId;

    /**
     * Each content field uses MEDIUMTEXT, which allows much larger documents than TEXT.
     */
    @TableField("soul_content")
    @ColumnComment("SOUL.md内容")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String soulContent;

    @TableField("user_content")
    @ColumnComment("USER.md内容")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String userContent;

    @TableField("policy_content")
    @ColumnComment("POLICY.md内容（固定准则，Agent 只读）")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    private String policyContent;

    /**
     * Stored as TINYINT(1). The boxed Integer can be null, which is neither 1 nor 0, so readers
     * must decide how to treat an unset flag.
     */
    @TableField("policy_enabled")
    @ColumnComment("固定准则是否启用：1启用/0禁用")
    @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
    private Integer policyEnabled;
}
