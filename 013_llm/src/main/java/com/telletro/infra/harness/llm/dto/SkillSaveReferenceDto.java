/*
 * Carries a request to save one skill reference document, requiring its text, name, owning skill
 * id and type; when bean validation runs, blank strings or a null skill id are rejected, and
 * Lombok's equality also compares the BaseDto fields.
 */
package com.telletro.infra.harness.llm.dto;

import com.telletro.infra.common.facade.base.BaseDto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Skill引用文档保存DTO
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SkillSaveReferenceDto extends BaseDto {

    /**
     * NotBlank also rejects content made only of whitespace, not just null or empty.
     */
    @NotBlank(message = "内容不能为空")
    @Getter
    @Setter
    private String referenceContent;

    @NotBlank(message = "名称不能为空")
    @Getter
    @Setter
    private String referenceName;

    @NotNull(message = "技能ID不能为空")
    @Getter
    @Setter
    private Long skillId;

    /**
     * Plain string with no fixed set of allowed values here.
     */
    @NotBlank(message = "类型不能为空")
    @Getter
    @Setter
    private String type;

}
