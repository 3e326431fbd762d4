/*
 * A callable tool as published to callers: id, name, description and its JSON description
 * (Tool.toJson).
 */
package com.telletro.infra.harness.llm.entity;

import lombok.Data;

@Data
public class ToolEntity {
    private Long id;
    private String name;
    private String description;
    private String toolInfo;
}
