/*
 * One locator search hit: the module it came from, its key, labels, path text, icon and the
 * payload that becomes a reference when picked.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.Map;

import lombok.Data;

@Data
public class CopilotLocatorSearchResultDto {

    private String moduleId;

    private String moduleName;

    private String key;

    private String label;

    private String subLabel;

    private String text;

    private String icon;

    private Map<String, Object> payload;
}
