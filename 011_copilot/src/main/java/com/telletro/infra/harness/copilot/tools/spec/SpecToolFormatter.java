/*
 * Text helpers shared by the spec tool providers: null-safe text, patch-merge of one field, the
 * strength label, an item's domain path, a one-line statement snippet, and the evidence JSON that
 * ties a proposed spec back to the copilot task it came from.
 */
package com.telletro.infra.harness.copilot.tools.spec;

import com.telletro.infra.harness.spec.entity.SpecItemEntity;
import com.telletro.infra.harness.spec.enums.SpecStrength;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

final class SpecToolFormatter {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Statement snippets in search hits keep this many characters. */
    private static final int SNIPPET_MAX_CHARS = 80;

    private SpecToolFormatter() {
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The requested value when it is not blank (trimmed), else the current one. */
    static String pick(String requested, String current) {
        return requested != null && !requested.isBlank() ? requested.trim() : current;
    }

    /** "HARD·不可协商" / "SOFT·建议遵循"; unknown codes are shown as they are. */
    static String strengthLabel(String strength) {
        if (strength == null || strength.isBlank()) {
            return SpecStrength.SOFT.getCode() + "·" + SpecStrength.SOFT.getLabel();
        }
        for (SpecStrength s : SpecStrength.values()) {
            if (s.getCode().equalsIgnoreCase(strength.trim())) {
                return s.getCode() + "·" + s.getLabel();
            }
        }
        return strength;
    }

    /** Where the item sits: its domain, then its scope when set, e.g. "finance / DOMAIN". */
    static String domainPath(SpecItemEntity item) {
        String path = nullToEmpty(item.getDomainCode());
        if (item.getScope() != null && !item.getScope().isBlank()) {
            path = path + " / " + item.getScope();
        }
        return path;
    }

    /** The statement on one line, cut to SNIPPET_MAX_CHARS with an ellipsis. */
    static String snippet(String statement) {
        if (statement == null) return "";
        String one = statement.replaceAll("\\s+", " ").trim();
        return one.length() > SNIPPET_MAX_CHARS ? one.substring(0, SNIPPET_MAX_CHARS) + "…" : one;
    }

    /** {"taskId": ..., "quote": ...}. */
    static String buildEvidence(String taskId, String quote) {
        Map<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("taskId", taskId);
        evidence.put("quote", quote == null ? null : quote.trim());
        try {
            return MAPPER.writeValueAsString(evidence);
        } catch (Exception e) {
            return null;
        }
    }
}
