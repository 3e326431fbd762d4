/*
 * Enumerates spec scopes, each with a code, a display label and a tag type. items() exposes them
 * as Option records, and Code holds the same codes as string constants.
 */
package com.telletro.infra.harness.spec.enums;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SpecScope {
    ORG("ORG", "组织级", "danger"),
    DOMAIN("DOMAIN", "业务域级", "warning"),
    TASK("TASK", "任务级", "info");

    private final String code;
    private final String label;
    private final String tagType;

    public static final String TOOL_HINT = "ORG/DOMAIN/TASK";

    public static List<Option> items() {
        return Arrays.stream(values())
                .map(t -> new Option(t.code, t.label, t.tagType))
                .toList();
    }

    /**
     * Never returns null. Null, blank or unrecognised input all fall back to DOMAIN, so "team"
     * becomes "DOMAIN", while " org " becomes "ORG" after trimming and uppercasing.
     */
    public static String normalize(String scope) {
        if (scope == null || scope.isBlank()) {
            return Code.DOMAIN;
        }
        String trimmed = scope.trim().toUpperCase();
        for (SpecScope t : values()) {
            if (t.code.equals(trimmed)) {
                return t.code;
            }
        }
        return Code.DOMAIN;
    }

    public static final class Code {
        public static final String ORG = "ORG";
        public static final String DOMAIN = "DOMAIN";
        public static final String TASK = "TASK";

        private Code() {
        }
    }

    public record Option(String code, String label, String tagType) {
    }
}
