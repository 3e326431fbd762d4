/*
 * One page of the front end the agent may open for the user: its title, route path, optional tab
 * inside the page, and other names the user may call it by.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.List;

import lombok.Data;

@Data
public class CopilotPageCatalogDto {

    private String title;

    private String path;

    private String tab;

    private List<String> aliases;
}
