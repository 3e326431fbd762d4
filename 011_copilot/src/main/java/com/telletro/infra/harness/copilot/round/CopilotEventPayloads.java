/*
 * Readers for event payloads as the round folder sees them: any payload (a map, a data object
 * from CopilotEventDto, or JSON read back from the database) as a String-keyed map, and typed
 * reads of one field with a fallback.
 */
package com.telletro.infra.harness.copilot.round;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

final class CopilotEventPayloads {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CopilotEventPayloads() {
    }

    /** The payload as a new map; null, or a payload that is no object, gives an empty map. */
    static Map<String, Object> asMap(Object payload) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (payload == null) {
            return out;
        }
        if (payload instanceof Map<?, ?> map) {
            map.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        }
        try {
            if (payload instanceof String s) {
                String t = s.trim();
                if (t.startsWith("{")) {
                    out.putAll(MAPPER.readValue(t, new TypeReference<Map<String, Object>>() {}));
                }
                return out;
            }
            Map<String, Object> converted = MAPPER.convertValue(payload, new TypeReference<Map<String, Object>>() {});
            if (converted != null) {
                out.putAll(converted);
            }
        } catch (Exception ignored) {
            // A payload that does not map to an object folds as empty.
        }
        return out;
    }

    /** The field as text; missing or null gives null. */
    static String str(Map<String, Object> data, String key) {
        Object v = data == null ? null : data.get(key);
        return v == null ? null : String.valueOf(v);
    }

    static String strOr(Map<String, Object> data, String key, String fallback) {
        String v = str(data, key);
        return v != null ? v : fallback;
    }

    /** A Boolean, or the text "true"/"false"; anything else gives the fallback. */
    static boolean bool(Map<String, Object> data, String key, boolean fallback) {
        Object v = data == null ? null : data.get(key);
        if (v instanceof Boolean b) return b;
        if (v instanceof String s && ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s))) {
            return Boolean.parseBoolean(s);
        }
        return fallback;
    }

    /** A number or numeric text as int; anything else gives 0. */
    static int integer(Map<String, Object> data, String key) {
        return (int) lng(data, key);
    }

    /** A number or numeric text as long; anything else gives 0. */
    static long lng(Map<String, Object> data, String key) {
        Object v = data == null ? null : data.get(key);
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s) {
            try {
                return (long) Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }
}
