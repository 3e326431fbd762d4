/*
 * Checks SchemaValidatorService against one map schema converted by SchemaConverter. At call time
 * it covers required names, string length, pattern, enum, integer type, array items and nested
 * objects. At registration it covers tool names and property types. Errors are matched by
 * fragments of their messages.
 */
package com.telletro.infra.harness.toolkit.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.telletro.infra.harness.toolkit.ToolRegistry;

import org.junit.jupiter.api.Test;

/** Schema rules: registration checks and call-time argument checks. */
class SchemaValidatorServiceTest {

    private final SchemaValidatorService validator = new SchemaValidatorService();

    /**
     * name is required both by its own flag and by the top-level list, while user.age is required
     * only inside its nested object.
     */
    private static final Map<String, Object> SCHEMA = Map.of(
            "type", "object",
            "properties", Map.of(
                    "name", Map.of("type", "string", "required", true, "minLength", 2, "maxLength", 5, "pattern", "[a-z]+"),
                    "mode", Map.of("type", "string", "enum", List.of("fast", "slow")),
                    "count", Map.of("type", "integer"),
                    "tags", Map.of("type", "array", "items", Map.of("type", "string")),
                    "user", Map.of("type", "object", "properties", Map.of("age", Map.of("type", "integer", "required", true)))),
            "required", List.of("name"));

    /**
     * Returns ok or the error message, so each case fits a one-line assertion.
     */
    private String check(Map<String, Object> args) {
        ValidationResult r = validator.validateToolArguments("t", args, SchemaConverter.convertToToolParameterSchema(SCHEMA));
        return r.isValid() ? "ok" : r.getErrorMessage();
    }

    @Test
    void argumentsAreCheckedAgainstTheSchema() {
        // count passes as a Long and age as an Integer, while the Double 3.0 further down is
        // refused for count.
        assertEquals("ok", check(Map.of("name", "abc", "mode", "fast", "count", 3L, "tags", List.of("a"),
                "user", Map.of("age", 3))));
        // Each failure names its field. A missing name fails, as do names of 1 or 6 characters
        // against the 2 to 5 limit. Capitals or a digit fail against [a-z]+, and a mode outside
        // the enum fails.
        assertTrue(check(Map.of("mode", "fast")).contains("缺少必需参数：name"));
        assertTrue(check(Map.of("name", "a")).contains("长度不能小于"));
        assertTrue(check(Map.of("name", "abcdef")).contains("长度不能大于"));
        assertTrue(check(Map.of("name", "AB1")).contains("不符合模式"));
        assertTrue(check(Map.of("name", "abc", "mode", "warp")).contains("枚举值"));
        assertTrue(check(Map.of("name", "abc", "count", 3.0)).contains("count 类型错误"));
        // Array and nested errors carry a path: the second tag is tags[1], and a missing nested
        // age is user.age.
        assertTrue(check(Map.of("name", "abc", "tags", List.of("a", 2))).contains("tags[1]"));
        assertTrue(check(Map.of("name", "abc", "user", Map.of())).contains("user.age"));
        // Properties the schema does not list, such as extra, are allowed, and a null schema
        // accepts any arguments.
        assertEquals("ok", check(Map.of("name", "abc", "user", Map.of("age", 1), "extra", 9)));
        assertTrue(validator.validateToolArguments("t", Map.of(), null).isValid());
    }

    @Test
    void registrationRejectsBadNamesAndUntypedProperties() {
        // A name with a hyphen or capitals, or an empty name, throws when the definition is
        // checked.
        assertThrows(SchemaValidationException.class, () -> validator.validateToolDefinition("Bad-Name", null));
        assertThrows(SchemaValidationException.class, () -> validator.validateToolDefinition("", null));

        ToolRegistry registry = new ToolRegistry();
        // validateRegisteredTools collects failures instead of throwing. good_tool and the
        // schemaless tool pass, while the untyped property and BadName each give one entry that
        // starts with the tool name.
        registry.register("good_tool", "d", SCHEMA, (a, id) -> null);
        registry.register("untyped", "d", Map.of("type", "object", "properties", Map.of("x", Map.of("description", "no type"))), (a, id) -> null);
        registry.register("BadName", "d", Map.of("type", "object"), (a, id) -> null);
        registry.register("no_schema", "d", null, (a, id) -> null);
        List<String> failures = validator.validateRegisteredTools(registry);
        assertEquals(2, failures.size());
        assertTrue(failures.stream().anyMatch(f -> f.startsWith("untyped: 属性 x 必须指定类型")));
        assertTrue(failures.stream().anyMatch(f -> f.startsWith("BadName: 工具名格式错误")));
    }
}
