/*
 * Enumerates where a spec item came from. Its codes are lowercase, unlike scope, strength and item
 * type, and there is no normalize(), so callers compare the exact stored code.
 */
package com.telletro.infra.harness.spec.enums;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SpecSourceType {
    AGENT_OBSERVED("agent_observed", "Agent 归纳", "warning"),
    USER_WRITTEN("user_written", "人工录入", "success"),
    IMPORTED("imported", "导入", "info");

    private final String code;
    private final String label;
    private final String tagType;

    public static List<Option> items() {
        return Arrays.stream(values())
                .map(t -> new Option(t.code, t.label, t.tagType))
                .toList();
    }

    /**
     * Case-sensitive exact match on the lowercase code, so both null and "AGENT_OBSERVED" give
     * false.
     */
    public static boolean isAgentObserved(String sourceType) {
        return Code.AGENT_OBSERVED.equals(sourceType);
    }

    public static final class Code {
        public static final String AGENT_OBSERVED = "agent_observed";
        public static final String USER_WRITTEN = "user_written";
        public static final String IMPORTED = "imported";

        private Code() {
        }
    }

    public record Option(String code, String label, String tagType) {
    }
}
