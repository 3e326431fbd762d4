package com.telletro.infra.harness.llm.dto;

import lombok.Data;

/**
 * 多模态文件上传成功的响应对象
 */
@Data
public class MultimodalUploadDto {
    /** 文件唯一标识 */
    private String fileId;

    /** 文件可访问的URL */
    private String url;

    /** 媒体类型 */
    private String mediaType;

    /** 文件大小 */
    private long size;

    /** 原始文件名 */
    private String filename;

    /** 文件过期时间 */
    private String expiresAt;

    /** 文件文本提取结果 */
    private String extractedText;

    /** 缩略图URL */
    private String thumbnailUrl;
}
