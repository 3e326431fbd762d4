/*
 * Input for collecting one artifact: a stored file, named by storage ID and display name, is tied
 * to a business function, with optional size, field-keyed data JSON and agent task ID. Lombok
 * @Data generates the accessors, equals, hashCode and toString.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 产物收集的入参对象。
 *
 * <p><b>各属性含义：</b></p>
 * <ul>
 *   <li>{@code functionId} — 目标业务功能 ID</li>
 *   <li>{@code storageId} — 产物/附件的存储 ID</li>
 *   <li>{@code fileName} — 展示文件名</li>
 *   <li>{@code fileSize} — 文件大小(字节)，可选</li>
 *   <li>{@code dataJson} — 业务数据 JSON 对象(字段编码→值)，可选</li>
 *   <li>{@code agentTaskId} — Agent 任务 ID，可选</li>
 * </ul>
 */
@Data
public class BusinessArtifactCollectDto implements Serializable {

    /**
     * Fixed version for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /** 业务功能 ID */
    private String functionId;

    /** 存储 ID */
    private String storageId;

    /** 文件名 */
    private String fileName;

    /** 文件大小（可选） */
    private Long fileSize;

    /** 业务数据 JSON（可选） */
    private String dataJson;

    /** 任务 ID（可选） */
    private String agentTaskId;

}
