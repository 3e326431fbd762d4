/*
 * Create and update payload for one tool. Schemas, headers and parameters travel as raw strings.
 */
package com.telletro.infra.harness.mcp.dto;

import lombok.Data;

/**
 * MCP 工具创建/更新请求
 */
@Data
public class McpToolDto {
    private String id;
    private String categoryId;
    private String toolName;
    private String toolCode;
    private String description;
    private String toolType;
    private String inputSchema;
    private String endpointUrl;
    private String endpointMethod;
    private String endpointHeaders;
    private String scriptLanguage;
    private String scriptContent;
    private String builtinHandler;
    private String builtinParams;
    private String status;
    private String version;
}
