/*
 * Top level of a tool's parameter schema: the JSON type, the named properties, the array item
 * schema and the list of required property names. Nested nodes are ParamSchema.
 */
package com.telletro.infra.harness.toolkit.schema;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ToolParameterSchema {
    private ParameterType type;
    private Map<String, ParamSchema> properties;
    private ParamSchema items;
    private List<String> required;

    /** JSON Schema 顶层类型 */
    public enum ParameterType {
        STRING, NUMBER, INTEGER, BOOLEAN, ARRAY, OBJECT, NULL
    }
}
