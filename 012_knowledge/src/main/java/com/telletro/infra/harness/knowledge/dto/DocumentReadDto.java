/*
 * Holds one window of a single document's text with the document's identity, its total length, the
 * window's start and end offsets, and the amount of text that remains. Lombok @Data supplies the
 * accessors.
 */
package com.telletro.infra.harness.knowledge.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import lombok.Data;

/**
 * 单篇文档正文窗口读取结果
 */
@Data
public class DocumentReadDto {

    /**
     * Serialized as a string to keep large Long ids exact.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long docId;

    @JsonSerialize(using = ToStringSerializer.class)
    private Long knowledgeId;

    private String knowledgeName;

    private String title;

    private String docType;

    private String parseStatus;

    private long totalChars;

    private long start;

    private long end;

    private boolean hasMore;

    private long remainingChars;

    private String content;

}
