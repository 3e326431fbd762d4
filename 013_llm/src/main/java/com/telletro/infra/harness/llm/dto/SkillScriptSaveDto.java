package com.telletro.infra.harness.llm.dto;

import com.telletro.infra.common.facade.base.BaseDto;

import java.util.List;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 技能脚本绑定保存DTO
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SkillScriptSaveDto extends BaseDto {

    /**
     * 技能ID（必填）
     */
    @NotNull(message = "技能ID不能为空")
    private Long skillId;

    /**
     * MCP工具ID列表（必填）
     */
    @NotNull(message = "MCP工具ID列表不能为空")
    private List<Long> mcpToolIds;

}
