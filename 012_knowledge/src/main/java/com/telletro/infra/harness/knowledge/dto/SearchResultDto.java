/*
 * Holds one search hit, either a whole document or one of its segments, for a JSON response, where
 * the segment fields describe the segment's place in its document.
 */
package com.telletro.infra.harness.knowledge.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import lombok.Data;

/**
 * 搜索结果 DTO
 */
@Data
public class SearchResultDto {
    private String id;
    /**
     * Writing the Long as a JSON string keeps ids above 2^53 exact for JavaScript clients, whose
     * numbers are doubles.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long docId;
    private Boolean segmented;  // 是否为分段
    @JsonSerialize(using = ToStringSerializer.class)
    private Long segmentId;     // 分段 ID
    private Integer segmentNo;  // 分段序号
    private Integer segmentTotal;  // 分段总数
    private String segmentLabel;   // 分段标签
    private Integer charStart;     // 分段在文档中的起始位置
    private Integer charEnd;       // 分段在文档中的结束位置
    @JsonSerialize(using = ToStringSerializer.class)
    private Long knowledgeId;
    private String knowledgeName;
    private String title;
    private String docType;
    private String fragment;
    private String content;
    private Double rankingScore;
}
