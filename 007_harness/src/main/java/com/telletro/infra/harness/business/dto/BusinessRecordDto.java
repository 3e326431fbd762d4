/*
 * Serializable Lombok bean for one business record submitted under a function; structured fields
 * arrive as a JSON string, while file or rich-text content uses the nullable fields.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 业务记录。
 *
 * <ul>
 *   <li>结构化数据以 {@link #dataJson} 字符串形式提交；</li>
 *   <li>非结构化内容以 {@link #storageId} 或 {@link #content}（富文本）形式提交。</li>
 * </ul>
 */
@Data
public class BusinessRecordDto implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 记录编号 */
    private String recordNo;

    /** 业务功能ID */
    private String functionId;

    /** 结构化字段 JSON */
    private String dataJson;

    /** 存储主键（可空） */
    private String storageId;

    /** 文件名称（可空） */
    private String fileName;

    /** 文件大小（可空） */
    private Long fileSize;

    /** 富文本正文（可空） */
    private String content;
}
