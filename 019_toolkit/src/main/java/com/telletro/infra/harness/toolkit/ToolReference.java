/*
 * Carries one knowledge-base retrieval hit as a citation, with Lombok generating accessors and
 * constructors. The ofKnowledge factories fill in the knowledge source type and turn loosely typed
 * identifiers into strings, leaving index and url for later setters.
 */
package com.telletro.infra.harness.toolkit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具引用来源（知识库检索命中的某一段）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToolReference {
    private Integer index;
    private String sourceType;
    private String docId;
    private String title;
    private String knowledgeId;
    private String knowledgeName;
    private String fragment;

    // 具体段落的字段
    private String segmentId;
    private Integer segmentNo;
    private Integer segmentTotal;
    private String segmentLabel;
    private String url;

    public static ToolReference ofKnowledge(Object docId,
                                            String title,
                                            Object knowledgeId,
                                            String knowledgeName,
                                            String fragment) {
        // Delegates with all four segment fields null, for hits that point at a whole document
        // rather than a segment.
        return ofKnowledge(docId, title, knowledgeId, knowledgeName, fragment, null, null, null, null);
    }

    public static ToolReference ofKnowledge(Object docId,
                                            String title,
                                            Object knowledgeId,
                                            String knowledgeName,
                                            String fragment,
                                            Object segmentId,
                                            Integer segmentNo,
                                            Integer segmentTotal,
                                            String segmentLabel) {
        // Arguments go positionally to the Lombok all-args constructor, which follows field
        // declaration order, so reordering fields silently shifts values here. Identifiers become
        // strings only when non-null: docId 42L gives "42", while null stays null.
        return new ToolReference(null,
                "knowledge",
                docId == null ? null : String.valueOf(docId),
                title,
                knowledgeId == null ? null : String.valueOf(knowledgeId),
                knowledgeName,
                fragment,
                segmentId == null ? null : String.valueOf(segmentId),
                segmentNo,
                segmentTotal,
                segmentLabel,
                null);
    }
}
