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

import org.springframework.web.multipart.MultipartFile;

/**
 * Skill引用文档 DTO
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SkillReferenceDto extends BaseDto {
    /**
     * SkillID
     */
    @NotNull(message = "SkillID不能为空")
    @Getter
    @Setter
    private Long skillId;

    /**
     * 文档名称
     */
    @NotBlank(message = "文档名称不能为空")
    @Getter
    @Setter
    private String referenceName;

    /**
     * 文档内容
     */
    @Getter
    @Setter
    private String referenceContent;

    /**
     * 上传文档
     */
    @Getter
    @Setter
    private MultipartFile referenceFile;

    /**
     * 文件大小
     */
    @Getter
    @Setter
    private Long fileSize;

    /**
     * 文件ID
     */
    @Getter
    @Setter
    private Long fileId;

    /**
     * 内容类型
     */
    @NotNull(message = "内容类型不能为空")
    @Getter
    @Setter
    private String contentType;

}
