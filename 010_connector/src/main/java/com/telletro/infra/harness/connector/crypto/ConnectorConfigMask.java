/*
 * Hides credential entries in a connector config map on the way out and restores them on the way
 * back in. mask walks nested maps and lists and replaces non-blank values under a fixed set of
 * keys with MASK. preserveStoredSecrets walks the incoming map against the stored one and keeps
 * the stored value wherever a sensitive field comes back blank or equal to MASK. Both match keys
 * by exact, case-sensitive name at any nesting depth.
 */
package com.telletro.infra.harness.connector.crypto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * config 敏感字段脱敏工具。
 *
 * <p>用法：列表/详情接口出参前 {@link #mask}；保存时把前端回传的 config
 * 与存量 config {@link #preserveStoredSecrets} 合并——掩码或空串沿用原值，非空明文覆盖。
 */
public final class ConnectorConfigMask {

    /** 出参掩码：无论敏感字段原值长短一律替换为固定占位 */
    public static final String MASK = "********";

    /** 敏感字段键 */
    private static final Set<String> SENSITIVE_KEYS = Set.of(
            "password", "privateKey", "privateKeyPath", "passphrase",
            "token", "secretKey", "accessKeySecret", "apiKey");

    private ConnectorConfigMask() {
    }

    /** 是否属于敏感字段 */
    public static boolean isSensitiveKey(String key) {
        return key != null && SENSITIVE_KEYS.contains(key);
    }

    /**
     * 返回敏感字段已替换为掩码的拷贝（出参用，不改动入参），嵌套 Map/List 递归处理。
     * 敏感字段为 null 或空白时保留原样。
     */
    public static Map<String, Object> mask(Map<String, Object> config) {
        if (config == null) {
            return null;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (isSensitiveKey(key)) {
                // Null or blank sensitive values are kept as they are, so the client can tell an
                // unset secret from a set one. For example, password="" stays "", while
                // password="abc" becomes MASK.
                copy.put(key, isBlankValue(value) ? value : MASK);
            } else {
                copy.put(key, maskValue(value));
            }
        }
        return copy;
    }

    /**
     * 合并入库 config：敏感字段为掩码或空白时沿用 {@code stored} 原值，非空则明文覆盖。
     * 非敏感字段以 {@code incoming} 为准，嵌套 Map 递归合并。
     */
    public static Map<String, Object> preserveStoredSecrets(Map<String, Object> incoming, Map<String, Object> stored) {
        if (incoming == null) {
            // With no incoming map, the stored map is returned unchanged. With no stored map, the
            // incoming map is returned as sent, masks included.
            return stored;
        }
        if (stored == null) {
            return incoming;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : incoming.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Object storedValue = stored.get(key);
            // The value is trimmed before it is compared, so " ******** " also counts as
            // unchanged, while clear text such as "newpass" replaces the stored value. Keys
            // present only in the stored map are left out of the result, because the loop walks
            // the incoming map.
            if (isSensitiveKey(key) && (isBlankValue(value) || MASK.equals(String.valueOf(value).trim()))) {
                // 未改动或清空的敏感字段：沿用存量值
                result.put(key, storedValue);
            } else {
                result.put(key, mergeNested(value, storedValue));
            }
        }
        return result;
    }

    /** 值的字符串形式是否含有掩码 */
    public static boolean containsMask(Object value) {
        // Checks for a substring, so a value such as "abc********" also returns true.
        return value != null && String.valueOf(value).contains(MASK);
    }

    /** 递归处理嵌套 Map/List */
    @SuppressWarnings("unchecked")
    private static Object maskValue(Object value) {
        // Nested maps go back through mask, and lists are rebuilt item by item, so maps inside
        // lists are masked too.
        if (value instanceof Map<?, ?> map) {
            return mask((Map<String, Object>) map);
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (Object item : list) {
                result.add(maskValue(item));
            }
            return result;
        }
        return value;
    }

    /** 递归合并嵌套结构中的敏感字段存量值 */
    @SuppressWarnings("unchecked")
    private static Object mergeNested(Object incoming, Object stored) {
        // Recursion happens when both sides are maps, or both are lists, whose items are paired by
        // index. Anything else is returned exactly as the client sent it.
        if (incoming instanceof Map<?, ?> incomingMap && stored instanceof Map<?, ?> storedMap) {
            return preserveStoredSecrets((Map<String, Object>) incomingMap, (Map<String, Object>) storedMap);
        }
        if (incoming instanceof List<?> incomingList && stored instanceof List<?> storedList) {
            List<Object> result = new ArrayList<>(incomingList.size());
            for (int i = 0; i < incomingList.size(); i++) {
                result.add(mergeNested(incomingList.get(i), i < storedList.size() ? storedList.get(i) : null));
            }
            return result;
        }
        return incoming;
    }

    private static boolean isBlankValue(Object value) {
        // Whitespace-only strings count as blank. Non-string values such as 0 or false never do.
        return value == null || (value instanceof String s && s.isBlank());
    }
}
