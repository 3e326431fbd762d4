package com.telletro.infra.harness.llm.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Skill脚本注册表
 * 将多个脚本(MCP工具)组合成一个技能
 */
@EqualsAndHashCode(callSuper = true)
@Data
@TableName("skill_script")
public class SkillScriptEntity extends InfraBaseEntity {

    /**
     * 所属Skill ID
     */
    @TableField("skill_id")
    private Long skillId;

    /**
     * 关联的MCP工具ID
     */
    @TableField("mcp_tool_id")
    private Long mcpToolId;
}
