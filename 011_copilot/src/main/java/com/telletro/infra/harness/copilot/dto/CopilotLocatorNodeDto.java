/*
 * One node in the locator tree: its key (passed back as an ancestor key to drill down), labels,
 * icon, whether it is a leaf, the path text, and the payload that becomes a reference when the
 * user picks it.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.Map;

import lombok.Data;

@Data
public class CopilotLocatorNodeDto {

    private String key;

    private String label;

    private String subLabel;

    private String icon;

    private boolean leaf;

    private String text;

    private Map<String, Object> payload;
}
