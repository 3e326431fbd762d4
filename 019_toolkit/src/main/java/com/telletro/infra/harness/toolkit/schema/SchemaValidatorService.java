/*
 * Validates tool schemas in two stages. At registration, validateRegisteredTools converts each
 * tool's Map schema with SchemaConverter, then checks the tool name and that every nested property
 * declares a type. The failures are collected as "name: message" strings instead of stopping at
 * the first one. At call time, validateToolArguments walks the argument map against the schema's
 * properties. It reports the first violation as a ValidationResult, so the caller does not have to
 * handle an exception.
 */
package com.telletro.infra.harness.toolkit.schema;

import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * @描述：Schema 校验器 - 注册前验证 + 调用时验证
 */
@Slf4j
@Service
public class SchemaValidatorService {

    /**
     * 注册前验证项目中的所有工具
     * @param registry 工具注册表
     */
    public List<String> validateRegisteredTools(ToolRegistry registry) {
        List<String> failures = new ArrayList<>();
        
        if (registry == null) {
            return failures;
        }
        
        for (ToolDefinition definition : registry.listDefinitions()) {
            // Tools without a parameter schema are skipped and count as passing.
            if (definition == null || definition.getParameters() == null) {
                continue;
            }
            
            String toolName = definition.getName();
            // Catches every exception, not only SchemaValidationException, so conversion errors
            // such as an unknown type name or a ClassCastException are also recorded against the
            // tool.
            try {
                // 将 Map 格式的 Schema 转换为 ToolParameterSchema 格式
                ToolParameterSchema schema = SchemaConverter.convertToToolParameterSchema(definition.getParameters());
                validateToolDefinition(toolName, schema);
                log.debug("[SchemaValidator] 工具 {} 的 Schema 验证通过", toolName);
            } catch (Exception e) {
                failures.add(toolName + ": " + e.getMessage());
                log.error("[SchemaValidator] 工具 {} 的 Schema 验证失败: {}", toolName, e.getMessage());
            }
        }
        
        if (!failures.isEmpty()) {
            log.warn("[SchemaValidator] 共 {} 个工具 Schema 非法，需修复: {}", failures.size(), failures);
        }
        
        // An empty list means either every tool passed or the registry was null.
        return failures;
    }

    /**
     * 验证单个工具定义的 Schema
     * @param toolName 工具名
     * @param parameters Schema 对象
     */
    public void validateToolDefinition(String toolName, ToolParameterSchema parameters) {
        if (toolName == null || toolName.isEmpty()) {
            throw new SchemaValidationException("工具名不能为空");
        }
        
        // 1. 工具名规范校验（小写字母、数字、下划线）
        if (!toolName.matches("^[a-z][a-z0-9_]*$")) {
            throw new SchemaValidationException("工具名格式错误：必须小写字母开头，只能包含字母、数字、下划线，实际值：" + toolName);
        }
        
        // 2. 参数校验
        if (parameters != null) {
            // 对 OBJECT 类型的 Schema 进行更详细的校验
            if (parameters.getType() == ToolParameterSchema.ParameterType.OBJECT) {
                // 确保 properties 格式正确
                if (parameters.getProperties() != null) {
                    validateProperties(parameters.getProperties());
                }
            }
        }
    }

    /**
     * 验证调用时的参数是否符合 Schema
     * @param toolName 工具名
     * @param args 调用参数
     * @param schema 工具的 Schema
     * @return 校验结果
     */
    public ValidationResult validateToolArguments(String toolName, Map<String, Object> args, ToolParameterSchema schema) {
        try {
            // A missing schema or a non-object top level accepts any arguments.
            if (schema == null || schema.getType() != ToolParameterSchema.ParameterType.OBJECT) {
                return ValidationResult.success();
            }
            
            validateArgumentsRecursive(args, schema.getProperties(), "");
            return ValidationResult.success();
        } catch (SchemaValidationException e) {
            return ValidationResult.failure(e.getMessage());
        }
    }

    /**
     * 验证 Properties 的格式正确性
     */
    private void validateProperties(Map<String, ParamSchema> properties) {
        for (Map.Entry<String, ParamSchema> entry : properties.entrySet()) {
            ParamSchema prop = entry.getValue();
            // 确保 types 存在
            if (prop.getTypes() == null || prop.getTypes().isEmpty()) {
                throw new SchemaValidationException("属性 " + entry.getKey() + " 必须指定类型");
            }
            // 递归验证 OBJECT 类型的 properties
            if (prop.getProperties() != null) {
                validateProperties(prop.getProperties());
            }
            // 验证 ARRAY 类型的 items
            if (prop.getItems() != null) {
                // The item schema is wrapped in a one-entry map so the same check applies, which
                // is why its errors name the property "item".
                validateProperties(Map.of("item", prop.getItems()));
            }
        }
    }

    /**
     * 递归校验调用参数
     */
    private void validateArgumentsRecursive(Map<String, Object> args, Map<String, ParamSchema> properties, String prefix) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        
        for (Map.Entry<String, ParamSchema> entry : properties.entrySet()) {
            String key = entry.getKey();
            ParamSchema schema = entry.getValue();
            Object value = args.get(key);
            // The dotted path gives error messages their location: prefix "user" and key "name"
            // give "user.name".
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;

            // 1. 必需参数校验
            if (schema.getRequired() != null && schema.getRequired() && value == null) {
                throw new SchemaValidationException("缺少必需参数：" + fullKey);
            }

            if (value == null) {
                continue;
            }

            // 2. 类型校验
            if (schema.getTypes() != null) {
                validateType(fullKey, value, schema.getTypes());
            }

            // 3. 字符串长度校验
            if (value instanceof String strValue) {
                if (schema.getMinLength() != null && strValue.length() < schema.getMinLength()) {
                    throw new SchemaValidationException("参数 " + fullKey + " 长度不能小于 " + schema.getMinLength());
                }
                if (schema.getMaxLength() != null && strValue.length() > schema.getMaxLength()) {
                    throw new SchemaValidationException("参数 " + fullKey + " 长度不能大于 " + schema.getMaxLength());
                }
                // 4. 正则校验
                if (schema.getPattern() != null && !strValue.matches(schema.getPattern())) {
                    throw new SchemaValidationException("参数 " + fullKey + " 不符合模式：" + schema.getPattern());
                }
                // 5. 枚举值校验
                if (schema.getEnumValues() != null && !schema.getEnumValues().isEmpty() && !schema.getEnumValues().contains(strValue)) {
                    throw new SchemaValidationException("参数 " + fullKey + " 必须是枚举值之一：" + schema.getEnumValues());
                }
            }

            // 6. 递归校验对象嵌套
            if (value instanceof Map && schema.getProperties() != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> mapValue = (Map<String, Object>) value;
                validateArgumentsRecursive(mapValue, schema.getProperties(), fullKey);
            }

            // 7. 校验数组元素类型
            if (value instanceof List && schema.getItems() != null) {
                List<?> listValue = (List<?>) value;
                for (int i = 0; i < listValue.size(); i++) {
                    Object item = listValue.get(i);
                    String itemKey = fullKey + "[" + i + "]";
                    // Only the type of each array element is checked, as in "tags[2]"; element
                    // constraints and nested properties inside items are not applied.
                    if (schema.getItems().getTypes() != null) {
                        validateType(itemKey, item, schema.getItems().getTypes());
                    }
                }
            }
        }
    }

    /**
     * 校验参数类型
     */
    private void validateType(String key, Object value, Set<ParamSchema.ParamType> types) {
        // The value passes if it matches any one of the allowed types. For example, with {STRING,
        // NULL}, the value 5 fails both and throws, while "x" breaks out on STRING.
        boolean valid = false;
        for (ParamSchema.ParamType type : types) {
            switch (type) {
                case STRING -> valid = value instanceof String;
                case NUMBER -> valid = value instanceof Number;
                // Only Integer and Long count as INTEGER, so a Double such as 3.0 or a Short fails
                // here but passes NUMBER.
                case INTEGER -> valid = value instanceof Integer || value instanceof Long;
                case BOOLEAN -> valid = value instanceof Boolean;
                case ARRAY -> valid = value instanceof List;
                case OBJECT -> valid = value instanceof Map;
                case NULL -> valid = (value == null);
            }
            if (valid) {
                break;
            }
        }
        if (!valid) {
            throw new SchemaValidationException("参数 " + key + " 类型错误，期望：" + types + 
                    ", 实际：" + (value == null ? "null" : value.getClass().getName()));
        }
    }
}
