/*
 * Enumerates the kinds of spec item, each pairing a stored uppercase code with a display label and
 * a hint of its expected payload shape. items() turns every constant into an Option record for
 * listing, and normalize() maps free text onto a known code. Code mirrors the same codes as
 * compile-time string constants for places where an enum constant cannot be used.
 */
package com.telletro.infra.harness.spec.enums;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SpecItemType {

    TERM("TERM", "术语", "{term, def, aliases[], notToConfuse[]}"),
    OBJECT("OBJECT", "业务对象", "{name, keyField, lifecycle[], ownerRole}"),
    FIELD("FIELD", "字段", "{object, name, type, required, enum[], desc}"),
    FLOW("FLOW", "流程", "{steps[], branch[], ownerRole, exception}"),
    METRIC("METRIC", "指标口径", "{name, formula, grain, exclude[], source}"),
    CONSTRAINT("CONSTRAINT", "禁止项", "{forbidden, when, consequence}"),
    ACCEPTANCE("ACCEPTANCE", "验收标准", "{given, when, then}");

    private final String code;
    private final String label;
    private final String payloadHint;

    /**
     * Written out by hand, so it does not change when a constant is added or renamed.
     */
    public static final String TOOL_HINT = "TERM/OBJECT/FIELD/FLOW/METRIC/CONSTRAINT/ACCEPTANCE";

    public static List<Option> items() {
        return Arrays.stream(values())
                .map(t -> new Option(t.code, t.label, t.payloadHint))
                .toList();
    }

    /**
     * Trims and uppercases before an exact match, so " flow " yields "FLOW". Null, blank or
     * unknown input returns null rather than a default, unlike the scope and strength normalizers.
     */
    public static String normalize(String itemType) {
        if (itemType == null || itemType.isBlank()) {
            return null;
        }
        String trimmed = itemType.trim().toUpperCase();
        for (SpecItemType t : values()) {
            if (t.code.equals(trimmed)) {
                return t.code;
            }
        }
        return null;
    }

    public static final class Code {
        public static final String TERM = "TERM";
        public static final String OBJECT = "OBJECT";
        public static final String FIELD = "FIELD";
        public static final String FLOW = "FLOW";
        public static final String METRIC = "METRIC";
        public static final String CONSTRAINT = "CONSTRAINT";
        public static final String ACCEPTANCE = "ACCEPTANCE";

        private Code() {
        }
    }

    public record Option(String code, String label, String payloadHint) {
    }
}
