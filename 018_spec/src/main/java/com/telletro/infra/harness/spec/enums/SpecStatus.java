/*
 * Enumerates the lifecycle states of a spec item with lowercase codes, labels and tag types, plus
 * helpers to list, normalize and test them. OCCUPYING groups the candidate, draft and published
 * codes as the states that count as occupying.
 */
package com.telletro.infra.harness.spec.enums;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SpecStatus {

    CANDIDATE("candidate", "候选", "warning"),
    DRAFT("draft", "草稿", "info"),
    PUBLISHED("published", "已发布", "success"),
    SUPERSEDED("superseded", "已取代", "danger"),
    ARCHIVED("archived", "已归档", "info"),
    REJECTED("rejected", "已驳回", "danger");

    private final String code;
    private final String label;
    /** 标签展示类型 */
    private final String tagType;

    /** 发布状态码（与 {@link Code#PUBLISHED} 一致） */
    public static final String PUBLISHED_CODE = Code.PUBLISHED;

    /** 视为占用的状态集 */
    public static final List<String> OCCUPYING = List.of(Code.CANDIDATE, Code.DRAFT, Code.PUBLISHED);

    public static List<Option> items() {
        return Arrays.stream(values())
                .map(t -> new Option(t.code, t.label, t.tagType))
                .toList();
    }

    /**
     * Ignores case when matching but only trims, so "Published " returns "published". Null, blank
     * or unknown input returns null.
     */
    public static String normalize(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        String trimmed = status.trim();
        for (SpecStatus t : values()) {
            if (t.code.equalsIgnoreCase(trimmed)) {
                return t.code;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive comparison, so raw input should go through normalize() first;
     * "PUBLISHED" on its own gives false.
     */
    public static boolean isPublished(String status) {
        return PUBLISHED_CODE.equals(status);
    }

    public static final class Code {
        public static final String CANDIDATE = "candidate";
        public static final String DRAFT = "draft";
        public static final String PUBLISHED = "published";
        public static final String SUPERSEDED = "superseded";
        public static final String ARCHIVED = "archived";
        public static final String REJECTED = "rejected";

        private Code() {
        }
    }

    public record Option(String code, String label, String tagType) {
    }
}
