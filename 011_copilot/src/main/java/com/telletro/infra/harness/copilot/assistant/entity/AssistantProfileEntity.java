/*
 * Maps the assistant_profile row that holds one user's copilot settings: name, avatar, persona
 * text, capability JSON, quiet hours and an on/off flag. Unique indexes on both assistantId and
 * accountId allow at most one profile per account. AssistantPlanRunEntity refers back to a profile
 * through assistantId.
 */
package com.telletro.infra.harness.copilot.assistant.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * AI 副驾档案实体（assistant_profile），一人一份
 *
 * <p>persona_prompt 为注入 system prompt 的人设；config_json 持有能力包
 * （模型/SKILL/MCP/连接器/视觉）；quiet_hours 为免打扰时段（HH:mm-HH:mm）。
 * account_id 唯一 → 一人一份副驾。</p>
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@TableName("assistant_profile")
@TableComment("AI 副驾档案")
@ToString
public class AssistantProfileEntity extends InfraBaseEntity {

    @TableField("assistant_id")
    @Column(length = 64, comment = "副驾业务ID(asst_雪花)", isNull = false)
    @Unique(value = "uk_assistant_profile_assistant_id")
    private String assistantId;

    /**
     * A second insert for the same accountId is rejected by the unique index, which enforces one
     * copilot per person at the database.
     */
    @TableField("account_id")
    @Column(length = 64, comment = "归属用户ID(一人一份)", isNull = false)
    @Unique(value = "uk_assistant_profile_account_id")
    private String accountId;

    @TableField("assistant_name")
    @Column(length = 64, comment = "副驾名称", isNull = false)
    private String assistantName;

    /**
     * avatarKey and avatarUrl are separate nullable columns, and this entity does not require
     * either one to be set.
     */
    @TableField(value = "avatar_key" , updateStrategy = FieldStrategy.ALWAYS)
    @Column(length = 32, comment = "预置头像编号(av01-av16/custom)")
    private String avatarKey;

    @TableField(value = "avatar_url" , updateStrategy = FieldStrategy.ALWAYS)
    @Column(length = 512, comment = "自定义头像存储路径")
    private String avatarUrl;

    /**
     * MEDIUMTEXT lets the persona text run far past the 64 to 512 character limits used elsewhere
     * in this table.
     */
    @TableField(value = "persona_prompt" , updateStrategy = FieldStrategy.ALWAYS)
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("副驾人设与提问风格(注入system prompt)")
    private String personaPrompt;

    /**
     * The capability package is stored as an unparsed string, and the entity does no JSON
     * validation, so malformed text is saved as-is.
     */
    @TableField(value = "config_json" , updateStrategy = FieldStrategy.ALWAYS)
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("能力包JSON(模型/SKILL/MCP/连接器/视觉)")
    private String configJson;

    /**
     * A value such as 22:00-07:00 is 11 characters, well within the 32-character column.
     */
    @TableField(value = "quiet_hours" , updateStrategy = FieldStrategy.ALWAYS)
    @Column(length = 32, comment = "免打扰时段(HH:mm-HH:mm)")
    private String quietHours;

    /**
     * enabled is an Integer, so it can be null as well as 1 or 0.
     */
    @TableField("enabled")
    @Column(comment = "是否启用(1是/0否)")
    private Integer enabled;
}
