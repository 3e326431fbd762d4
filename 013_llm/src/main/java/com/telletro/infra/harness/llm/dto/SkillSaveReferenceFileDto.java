/*
 * Request to save a file reference of a skill: the file was uploaded to cloud storage first
 * (uploadReferenceFile), and referenceContent holds its storage id.
 */
package com.telletro.infra.harness.llm.dto;

import com.telletro.infra.common.facade.base.BaseDto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SkillSaveReferenceFileDto extends BaseDto {

    @NotBlank(message = "名称不能为空")
    private String referenceName;

    @NotNull(message = "技能ID不能为空")
    private Long skillId;

    @NotBlank(message = "类型不能为空")
    private String type;

    /** 存储 ID（storageId） */
    private String referenceContent;

    private Long fileId;

    private Long fileSize;

    private String fileExt;
}
