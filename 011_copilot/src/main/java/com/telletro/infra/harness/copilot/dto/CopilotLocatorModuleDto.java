/*
 * A top-level group of the @ locator, declared by one contributor: id, name, icon, description,
 * link and whether it is enabled.
 */
package com.telletro.infra.harness.copilot.dto;

import lombok.Data;

@Data
public class CopilotLocatorModuleDto {

    private String id;

    private String name;

    private String icon;

    private String desc;

    private String link;

    private boolean enabled;
}
