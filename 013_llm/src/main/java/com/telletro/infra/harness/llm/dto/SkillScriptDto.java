package com.telletro.infra.harness.llm.dto;

import com.telletro.infra.common.facade.base.BaseDto;
import com.telletro.infra.harness.llm.enums.ContentTypeEnum;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.web.multipart.MultipartFile;

/**
 * Skill脚本DTO
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SkillScriptDto extends BaseDto {

    /**
     * ID
     */
    @Getter
    @Setter
    private Long id;

    /**
     * SkillID
     */
    @NotNull(message = "SkillID不能为空")
    @Getter
    @Setter
    private Long skillId;

    /**
     * 脚本名称
     */
    @NotBlank(message = "脚本名称不能为空")
    @Getter
    @Setter
    private String scriptName;

    /**
     * 脚本内容
     */
    @Getter
    @Setter
    private String scriptContent;

    /**
     * 上传的脚本文件
     */
    @Getter
    @Setter
    private MultipartFile scriptFile;

    /**
     * 内容类型
     */
    @NotNull(message = "内容类型不能为空")
    @Getter
    @Setter
    private ContentTypeEnum contentType;

}
