/*
 * Names the lifecycle states of a business function and the checks that depend on them. The codes
 * here are lower-case, so normalize compares with equalsIgnoreCase instead of uppercasing, and
 * labelOf builds on it. acceptsRecord and agentRegistrable gate record storage and Agent tool
 * registration on the published state.
 */
package com.telletro.infra.harness.business.enums;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 业务功能（集合）生命周期状态。
 *
 * <ul>
 *   <li>{@code draft}：草稿</li>
 *   <li>{@code published}：已发布</li>
 *   <li>{@code archived}：已归档</li>
 * </ul>
 */
@Getter
@AllArgsConstructor
public enum BusinessFunctionStatus {

    DRAFT(Code.DRAFT, "草稿", "info"),
    PUBLISHED(Code.PUBLISHED, "已发布", "success"),
    ARCHIVED(Code.ARCHIVED, "已归档", "info");

    /** code 常量。 */
    public static final class Code {
        public static final String DRAFT = "draft";
        public static final String PUBLISHED = "published";
        public static final String ARCHIVED = "archived";
        private Code() {}
    }

    private final String code;
    private final String label;
    /**
     * Passed through items as the tag colour type; draft and archived share the same "info" value.
     */
    private final String tagType;

    /**
     * 校验 code 是否合法，不区分大小写。
     * 未识别或为空时返回 null。
     */
    public static String normalize(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        String trimmed = status.trim();
        for (BusinessFunctionStatus each : values()) {
            // For example " PUBLISHED " is trimmed, matches, and returns the canonical
            // "published".
            if (each.code.equalsIgnoreCase(trimmed)) {
                return each.code;
            }
        }
        return null;
    }

    /**
     * 是否可作为运行期记录入库的前置——仅 published 态放行。
     */
    public static boolean acceptsRecord(String status) {
        // Compares without normalizing, so the caller must pass the exact lower-case code;
        // "PUBLISHED" or " published" returns false.
        return BusinessFunctionStatus.Code.PUBLISHED.equals(status);
    }

    /**
     * 是否允许注册为 Agent 工具——仅 published 态放行。
     */
    public static boolean agentRegistrable(String status) {
        return BusinessFunctionStatus.Code.PUBLISHED.equals(status);
    }

    /**
     * 把状态码换成可读标签。
     */
    public static String labelOf(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        String normalized = normalize(status);
        for (BusinessFunctionStatus each : values()) {
            if (each.code.equals(normalized)) {
                return each.label;
            }
        }
        // Unknown statuses are echoed back trimmed rather than mapped to null.
        return status.trim();
    }

    /**
     * 把全部枚举项给前端下拉用。
     */
    public static List<Option> items() {
        return List.of(values()).stream()
                .map(each -> new Option(each.code, each.label, each.tagType))
                .toList();
    }

    /** 给前端用的枚举视图。 */
    public record Option(String code, String label, String tagType) {}
}
