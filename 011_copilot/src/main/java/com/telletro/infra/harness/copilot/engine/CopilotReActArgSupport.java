/*
 * Argument helpers of the ReAct loop: parsing a tool call's JSON arguments, reading a value as
 * text, the fingerprint that detects repeated identical calls, and the normalized signature that
 * groups failures of the same cause.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;
import java.util.Map;

public final class CopilotReActArgSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    /** Failure signatures keep this many characters of the normalized first line. */
    private static final int SIGNATURE_MAX_CHARS = 80;

    private CopilotReActArgSupport() {
    }

    /** Arguments JSON as a mutable map; blank or malformed JSON gives an empty map. */
    public static Map<String, Object> parseArgs(String argsJson) {
        if (argsJson == null || argsJson.isBlank()) return new HashMap<>();
        try {
            Map<String, Object> map = MAPPER.readValue(argsJson, new TypeReference<Map<String, Object>>() {});
            return map != null ? map : new HashMap<>();
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /** A value as text; null gives "". */
    public static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Tool name plus the arguments in key order, so the same call with its keys in another order
     * has the same fingerprint; unparsable arguments are compared as their trimmed text.
     */
    public static String callFingerprint(String toolName, CopilotLlmMessage.Function function) {
        String raw = function != null ? function.getArguments() : null;
        String canonical;
        if (raw == null || raw.isBlank()) {
            canonical = "{}";
        } else {
            try {
                canonical = MAPPER.writeValueAsString(MAPPER.readValue(raw, Object.class));
            } catch (Exception e) {
                canonical = raw.trim();
            }
        }
        return (toolName == null ? "" : toolName) + "|" + canonical;
    }

    /**
     * The failure's cause without its varying parts: first non-blank line, digits collapsed to
     * '#', whitespace collapsed, cut to SIGNATURE_MAX_CHARS.
     */
    public static String failureSignature(String output) {
        if (output == null || output.isBlank()) return "(empty)";
        String first = output.strip().lines().filter(l -> !l.isBlank()).findFirst().orElse("").strip();
        String normalized = first.replaceAll("\\d+", "#").replaceAll("\\s+", " ");
        return normalized.length() > SIGNATURE_MAX_CHARS ? normalized.substring(0, SIGNATURE_MAX_CHARS) : normalized;
    }
}
