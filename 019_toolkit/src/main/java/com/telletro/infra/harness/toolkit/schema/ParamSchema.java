/*
 * Holds one parameter's JSON-Schema-style description: allowed types, text constraints (length,
 * regex, enum), nested object properties, array item schema and a required flag. Instances nest
 * through properties and items to form a tree. toOpenAiFormat walks that tree depth first and
 * turns each node into a plain map with JSON Schema keys, recursing into children.
 */
package com.telletro.infra.harness.toolkit.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @描述：完整的参数 Schema 定义，支持所有 JSON Schema 类型
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ParamSchema {
    /**
     * A set so a parameter can accept several types; toOpenAiFormat keeps only one of them.
     */
    private Set<ParamType> types;            // 支持多种类型（如 STRING, NULL）
    private String description;
    private Integer minLength;
    private Integer maxLength;
    private String pattern;
    private List<String> enumValues;         // 枚举值约束
    private Map<String, ParamSchema> properties; // OBJECT 的嵌套
    private ParamSchema items;               // ARRAY 的元素定义
    private Boolean required;                // 是否必需

    /** 支持的类型 */
    public enum ParamType {
        STRING, NUMBER, INTEGER, BOOLEAN, ARRAY, OBJECT, NULL
    }

    /** 转换为 OpenAI JSON Schema 格式 */
    public Map<String, Object> toOpenAiFormat() {
        Map<String, Object> schema = new HashMap<>();
        // An empty or null set leaves out "type" entirely; otherwise the set's first element in
        // iteration order becomes the lowercase type name, so {STRING} becomes "string".
        if (types != null && !types.isEmpty()) {
            // 只取第一个类型
            String primaryType = types.stream()
                    .map(t -> t.name().toLowerCase())
                    .findFirst()
                    .orElse("string");
            schema.put("type", primaryType);
        }
        if (description != null) {
            schema.put("description", description);
        }
        if (properties != null && !properties.isEmpty()) {
            Map<String, Object> propertiesMap = new HashMap<>();
            properties.forEach((key, value) -> {
                // Each child is converted by the same method, so a nested object property yields a
                // nested map under "properties".
                propertiesMap.put(key, value.toOpenAiFormat());
            });
            schema.put("properties", propertiesMap);
        }
        if (items != null) {
            schema.put("items", items.toOpenAiFormat());
        }
        if (minLength != null) {
            schema.put("minLength", minLength);
        }
        if (maxLength != null) {
            schema.put("maxLength", maxLength);
        }
        if (pattern != null) {
            schema.put("pattern", pattern);
        }
        // An empty enum list is dropped rather than written as "enum": [].
        if (enumValues != null && !enumValues.isEmpty()) {
            schema.put("enum", enumValues);
        }
        return schema;
    }
}
