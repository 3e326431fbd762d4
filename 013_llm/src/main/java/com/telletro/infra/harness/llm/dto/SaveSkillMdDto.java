/*
 * Request to save a skill's SKILL.md text.
 */
package com.telletro.infra.harness.llm.dto;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class SaveSkillMdDto {

    @NotNull(message = "技能ID不能为空")
    private Long skillId;

    private String content;
}
