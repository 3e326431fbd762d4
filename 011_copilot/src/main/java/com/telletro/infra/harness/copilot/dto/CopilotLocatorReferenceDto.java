/*
 * A data object the user referenced with @ in a message: its module, type and label, and the
 * structured attributes (ids and fields) the model can use in tool calls.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.Map;

import lombok.Data;

@Data
public class CopilotLocatorReferenceDto {

    private String moduleId;

    private String moduleName;

    private String type;

    private String label;

    private Map<String, Object> attrs;

    /** The attribute as text; missing gives "". */
    public String getAttrText(String key) {
        Object v = attrs == null ? null : attrs.get(key);
        return v == null ? "" : String.valueOf(v);
    }
}
