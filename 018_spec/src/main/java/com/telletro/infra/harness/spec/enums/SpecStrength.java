/*
 * Enumerates how binding a spec is, HARD or SOFT, each with a label and a tag type. items() lists
 * them, and Code mirrors them as strings.
 */
package com.telletro.infra.harness.spec.enums;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SpecStrength {
    HARD("HARD", "不可协商", "danger"),
    SOFT("SOFT", "建议遵循", "info");

    private final String code;
    private final String label;
    private final String tagType;

    public static final String TOOL_HINT = "HARD/SOFT";

    public static List<Option> items() {
        return Arrays.stream(values())
                .map(t -> new Option(t.code, t.label, t.tagType))
                .toList();
    }

    /**
     * Defaults to SOFT for null, blank or unrecognised input. Only an explicit hard value yields
     * "HARD", in any case and with surrounding spaces.
     */
    public static String normalize(String strength) {
        if (strength == null || strength.isBlank()) {
            return Code.SOFT;
        }
        String trimmed = strength.trim().toUpperCase();
        for (SpecStrength t : values()) {
            if (t.code.equals(trimmed)) {
                return t.code;
            }
        }
        return Code.SOFT;
    }

    public static final class Code {
        public static final String HARD = "HARD";
        public static final String SOFT = "SOFT";

        private Code() {
        }
    }

    public record Option(String code, String label, String tagType) {
    }
}
