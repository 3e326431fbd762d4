/*
 * Query parameters for listing locator children under a module and ancestor key path.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.List;

import lombok.Data;

@Data
public class CopilotLocatorChildrenQueryDto {

    private String moduleId;
    private List<String> ancestorKeys;
    private String keyword;
    private Long orgId;
    private Long operatorId;

    /**
     * Null ancestorKeys yields an empty immutable list.
     */
    public List<String> safeAncestorKeys() {
        return ancestorKeys == null ? List.of() : ancestorKeys;
    }
}
