/*
 * What a callable tool offers: its name and description (see llm.tools.Tool).
 */
package com.telletro.infra.harness.annotation;

import lombok.Data;

@Data
public class ToolInfo {
    private String name;
    private String description;
}
