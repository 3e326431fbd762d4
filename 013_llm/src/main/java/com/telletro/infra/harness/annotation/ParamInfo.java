/*
 * One parameter of a callable tool: name, description and type (default "string").
 */
package com.telletro.infra.harness.annotation;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ParamInfo {
    private String name;
    private String description;
    private String type = "string";

    public ParamInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
