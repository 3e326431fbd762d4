package com.telletro.infra.harness.llm.dto;

import com.telletro.infra.common.facade.base.BaseDto;

import jakarta.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Skill详情DTO
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SkillInfoDto extends BaseDto {
    /**
     * 图标 Url
     */
    @Getter
    @Setter
    private String iconUrl;

    /**
     * Skill名称
     */
    @NotBlank(message = "Skill名称不能为空")
    @Getter
    @Setter
    private String skillName;

    /**
     * Skill编码
     */
    @Getter
    @Setter
    private String skillCode;

    /**
     * Skill文档内容
     */
    @Getter
    @Setter
    private String skillMdContent;

    /**
     * 分类
     */
    @NotBlank(message = "分类不能为空")
    @Getter
    @Setter
    private String category;

    /**
     * 描述
     */
    @Getter
    @Setter
    private String description;

    /**
     * 图标
     */
    @NotBlank(message = "图标不能为空")
    @Getter
    @Setter
    private String icon;

    /**
     * 权限
     */
    @NotBlank(message = "权限不能为空")
    @Getter
    @Setter
    private String skillPermission;

    /**
     * 状态
     */
    @Getter
    @Setter
    private Integer status;
}
