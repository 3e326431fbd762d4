/*
 * Converts tool parameter schemas between the loose Map form (as parsed from JSON) and the typed
 * ToolParameterSchema / ParamSchema tree, in both directions. The top level maps to
 * ToolParameterSchema, where "required" is a list of names. Every nested node maps to ParamSchema,
 * where "required" is a per-property Boolean. Each direction recurses through "properties" and
 * "items", and the private convertToParamSchema does the nested work. Output maps use
 * LinkedHashMap, so keys come out in the fixed order the code writes them.
 */
package com.telletro.infra.harness.toolkit.schema;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * @描述：Schema 格式转换器
 */
public class SchemaConverter {

    /**
     * 将 Map 格式的 Schema 转换为 ToolParameterSchema
     */
    public static ToolParameterSchema convertToToolParameterSchema(Map<String, Object> mapSchema) {
        // Null or empty input and a missing "type" both return null rather than throwing.
        if (mapSchema == null || mapSchema.isEmpty()) {
            return null;
        }
        
        String typeStr = (String) mapSchema.get("type");
        if (typeStr == null) {
            return null;
        }
        
        // 转换类型
        ToolParameterSchema.ParameterType type = ToolParameterSchema.ParameterType.valueOf(typeStr.toUpperCase());
        
        // 转换 properties
        Map<String, ParamSchema> properties = null;
        // Unchecked cast: a "properties" value that is not a Map fails with ClassCastException
        // here, not as a null.
        Map<String, Object> propsMap = (Map<String, Object>) mapSchema.get("properties");
        if (propsMap != null && !propsMap.isEmpty()) {
            properties = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : propsMap.entrySet()) {
                ParamSchema paramSchema = convertToParamSchema((Map<String, Object>) entry.getValue());
                // A property whose schema map is empty converts to null and is left out instead of
                // being stored as a null entry.
                if (paramSchema != null) {
                    properties.put(entry.getKey(), paramSchema);
                }
            }
        }
        
        // 转换 items
        ParamSchema items = null;
        Map<String, Object> itemsMap = (Map<String, Object>) mapSchema.get("items");
        if (itemsMap != null && !itemsMap.isEmpty()) {
            items = convertToParamSchema(itemsMap);
        }
        
        return ToolParameterSchema.builder()
                .type(type)
                .properties(properties)
                .items(items)
                .required((List<String>) mapSchema.get("required"))
                .build();
    }

    /**
     * 将 ToolParameterSchema 转换为 Map 格式的 Schema
     */
    public static Map<String, Object> convertToMapSchema(ToolParameterSchema schema) {
        if (schema == null) {
            return null;
        }
        
        Map<String, Object> result = new LinkedHashMap<>();
        
        if (schema.getType() != null) {
            // The enum constant name is lowercased, so OBJECT is written as "object".
            result.put("type", schema.getType().name().toLowerCase());
        }
        
        if (schema.getProperties() != null && !schema.getProperties().isEmpty()) {
            Map<String, Object> properties = new LinkedHashMap<>();
            for (Map.Entry<String, ParamSchema> entry : schema.getProperties().entrySet()) {
                // Property values are ParamSchema, so this call goes to the ParamSchema overload,
                // not back into this method.
                properties.put(entry.getKey(), convertToMapSchema(entry.getValue()));
            }
            result.put("properties", properties);
        }
        
        if (schema.getItems() != null) {
            result.put("items", convertToMapSchema(schema.getItems()));
        }
        
        // An empty required list is omitted, so a round trip turns [] into no key at all.
        if (schema.getRequired() != null && !schema.getRequired().isEmpty()) {
            result.put("required", schema.getRequired());
        }
        
        return result;
    }

    /**
     * 将 ParamSchema 转换为 Map 格式的 Schema
     */
    public static Map<String, Object> convertToMapSchema(ParamSchema schema) {
        if (schema == null) {
            return null;
        }
        
        Map<String, Object> result = new LinkedHashMap<>();
        
        if (schema.getTypes() != null && !schema.getTypes().isEmpty()) {
            // 单一类型输出字符串，多个类型输出列表
            List<String> types = new ArrayList<>();
            for (ParamSchema.ParamType type : schema.getTypes()) {
                types.add(type.name().toLowerCase());
            }
            // One type is written as a plain string and several as a list: {STRING} gives
            // "string", while {STRING, NULL} gives ["string", "null"] in set iteration order.
            if (types.size() == 1) {
                result.put("type", types.get(0));
            } else {
                result.put("type", types);
            }
        }
        
        // hasText drops null, empty and whitespace-only descriptions; pattern below is filtered
        // the same way.
        if (StringUtils.hasText(schema.getDescription())) {
            result.put("description", schema.getDescription());
        }
        
        if (schema.getProperties() != null && !schema.getProperties().isEmpty()) {
            Map<String, Object> properties = new LinkedHashMap<>();
            for (Map.Entry<String, ParamSchema> entry : schema.getProperties().entrySet()) {
                properties.put(entry.getKey(), convertToMapSchema(entry.getValue()));
            }
            result.put("properties", properties);
        }
        
        if (schema.getItems() != null) {
            result.put("items", convertToMapSchema(schema.getItems()));
        }
        
        if (schema.getMinLength() != null) {
            result.put("minLength", schema.getMinLength());
        }
        
        if (schema.getMaxLength() != null) {
            result.put("maxLength", schema.getMaxLength());
        }
        
        if (StringUtils.hasText(schema.getPattern())) {
            result.put("pattern", schema.getPattern());
        }
        
        if (schema.getEnumValues() != null && !schema.getEnumValues().isEmpty()) {
            result.put("enum", schema.getEnumValues());
        }
        
        // The Boolean is written even when it is false, so a node built with required=false
        // round-trips as "required": false.
        if (schema.getRequired() != null) {
            result.put("required", schema.getRequired());
        }
        
        return result;
    }

    /**
     * 将 Map 格式的 Schema 转换为 ParamSchema
     */
    private static ParamSchema convertToParamSchema(Map<String, Object> mapSchema) {
        if (mapSchema == null || mapSchema.isEmpty()) {
            return null;
        }
        
        // 转换类型
        Object typeObj = mapSchema.get("type");
        Set<ParamSchema.ParamType> types = null;
        // "type" may be one string or a list of strings, matching JSON Schema's union form; any
        // other value leaves types null.
        if (typeObj instanceof String) {
            String strType = (String) typeObj;
            try {
                // An unrecognised type string is swallowed here and leaves types null, unlike the
                // top-level conversion, which throws.
                types = EnumSet.of(ParamSchema.ParamType.valueOf(strType.toUpperCase()));
            } catch (IllegalArgumentException e) {
                // 忽略无效类型
            }
        } else if (typeObj instanceof List) {
            List<?> listType = (List<?>) typeObj;
            // For the list form, non-string and unknown entries are skipped, so a list with no
            // valid names gives an empty set rather than null.
            types = EnumSet.noneOf(ParamSchema.ParamType.class);
            for (Object item : listType) {
                if (item instanceof String) {
                    try {
                        types.add(ParamSchema.ParamType.valueOf(((String) item).toUpperCase()));
                    } catch (IllegalArgumentException e) {
                        // 忽略无效类型
                    }
                }
            }
        }
        
        // 转换 properties
        Map<String, ParamSchema> properties = null;
        Map<String, Object> propsMap = (Map<String, Object>) mapSchema.get("properties");
        if (propsMap != null && !propsMap.isEmpty()) {
            properties = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : propsMap.entrySet()) {
                ParamSchema paramSchema = convertToParamSchema((Map<String, Object>) entry.getValue());
                if (paramSchema != null) {
                    properties.put(entry.getKey(), paramSchema);
                }
            }
        }
        
        // 转换 items
        ParamSchema items = null;
        Map<String, Object> itemsMap = (Map<String, Object>) mapSchema.get("items");
        if (itemsMap != null && !itemsMap.isEmpty()) {
            items = convertToParamSchema(itemsMap);
        }
        
        return ParamSchema.builder()
                .types(types)
                .description((String) mapSchema.get("description"))
                .properties(properties)
                .items(items)
                .minLength((Number) mapSchema.get("minLength") != null ? ((Number) mapSchema.get("minLength")).intValue() : null)
                .maxLength((Number) mapSchema.get("maxLength") != null ? ((Number) mapSchema.get("maxLength")).intValue() : null)
                .pattern((String) mapSchema.get("pattern"))
                .enumValues((List<String>) mapSchema.get("enum"))
                .required(mapSchema.get("required") instanceof Boolean ? (Boolean) mapSchema.get("required") : null)
                .build();
    }
}
