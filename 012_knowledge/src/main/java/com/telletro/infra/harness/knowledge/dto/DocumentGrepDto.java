/*
 * Carries the result of a keyword search over one document's text: the document and knowledge
 * identity, the keyword, scan counters and offsets, and a list of hits with their ranges and
 * snippets. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.telletro.infra.harness.knowledge.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 文档 grep 搜索结果（id 序列化为 string）
 */
@Data
public class DocumentGrepDto {

    /**
     * ToStringSerializer writes this Long as a JSON string, so large ids keep full precision in
     * JavaScript clients.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long docId;

    @JsonSerialize(using = ToStringSerializer.class)
    private Long knowledgeId;

    private String knowledgeName;

    private String title;

    private String docType;

    private String parseStatus;

    private String keyword;

    private long totalChars;

    private long scannedTo;

    private int matchCount;

    private boolean hasMoreMatches;

    private long nextStart;

    /**
     * Starts as an empty list, so a new instance with no hits serializes as [] rather than null.
     */
    private List<GrepHit> hits = new ArrayList<>();

    @Data
    public static class GrepHit {
        private long start;
        private long end;
        private String snippet;
    }
}
