/*
 * Describes one stored segment of a document: its segment, document and knowledge ids, its
 * position in the sequence and the total count, character offsets, word count, summary and
 * content. Lombok @Data supplies the accessors.
 */
package com.telletro.infra.harness.knowledge.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import lombok.Data;

/**
 * 文档分段内容返回模型（id 序列化为 string，避免 long 精度丢失）
 */
@Data
public class DocumentSegmentDto {

    @JsonSerialize(using = ToStringSerializer.class)
    private Long segmentId;

    @JsonSerialize(using = ToStringSerializer.class)
    private Long documentId;

    @JsonSerialize(using = ToStringSerializer.class)
    private Long knowledgeId;

    private String docTitle;

    /**
     * Boxed Integer fields can be null when unset, unlike the primitive counters in the read and
     * grep results.
     */
    private Integer seq;

    private Integer total;

    private String title;

    private Integer wordCount;

    private Integer charStart;

    private Integer charEnd;

    private String summary;

    private String content;

}
