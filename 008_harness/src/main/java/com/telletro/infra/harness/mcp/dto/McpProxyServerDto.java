/*
 * Request shape for the proxy server operations. Which fields matter depends on the operation
 * named in the class comment.
 */
package com.telletro.infra.harness.mcp.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * MCP 代理服务器请求：创建/更新、连接测试、导入远程工具（selectedToolNames）、调试调用（toolId + inputArguments）
 */
@Data
public class McpProxyServerDto {
    private String id;
    private String serverName;
    private String serverCode;
    private String description;
    private String icon;
    private String proxyUrl;
    private String proxyType;
    private String proxyHeaders;
    private String status;
    private String version;
    private List<String> selectedToolNames;
    private String toolId;
    private Map<String, Object> inputArguments;
}
