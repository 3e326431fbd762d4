/*
 * Maps one agent skill to a row of the agent_skill table. markdownContent holds the skill's files:
 * either plain Markdown (a lone SKILL.md) or a JSON object mapping each relative file path to its
 * text, which is what the copilot zips into its sandbox. isBuiltin "1" marks a skill that every
 * organisation loads.
 */
package com.telletro.infra.harness.skill.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Agent 技能实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@TableName("agent_skill")
@TableComment("Agent技能管理")
public class AgentSkillEntity extends InfraBaseEntity {

    @TableField("skill_name")
    @ColumnType(length = 120)
    @ColumnComment("技能名称")
    private String skillName;

    @Index
    @TableField("skill_code")
    @ColumnType(length = 100)
    @ColumnComment("技能唯一编码（沙箱目录名）")
    private String skillCode;

    @TableField("description")
    @ColumnType(length = 1000)
    @ColumnComment("技能描述")
    private String description;

    @TableField("markdown_content")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("技能内容：SKILL.md 原文，或 {文件路径: 文件内容} 的JSON")
    private String markdownContent;

    @TableField("version")
    @ColumnType(length = 50)
    @ColumnComment("技能版本")
    private String version;

    @TableField("author")
    @ColumnType(length = 100)
    @ColumnComment("技能作者")
    private String author;

    @TableField("icon")
    @ColumnType(length = 100)
    @ColumnComment("技能图标")
    private String icon;

    @TableField("tags")
    @ColumnType(length = 500)
    @ColumnComment("标签，多个以逗号分隔")
    private String tags;

    @TableField("status")
    @ColumnType(length = 20)
    @ColumnComment("状态：draft/published/archived")
    private String status;

    @TableField("is_builtin")
    @ColumnType(length = 1)
    @ColumnComment("是否内置：1内置 0自定义")
    private String isBuiltin;

}
