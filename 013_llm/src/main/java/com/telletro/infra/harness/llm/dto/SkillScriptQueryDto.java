package com.telletro.infra.harness.llm.dto;

import lombok.Data;

/**
 * Skill脚本查询DTO
 */
@Data
public class SkillScriptQueryDto {

    /**
     * 脚本ID
     */
    private Long id;

    /**
     * SkillID
     */
    private Long skillId;

    /**
     * MCP工具ID
     */
    private Long mcpToolId;
}
