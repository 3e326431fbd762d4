/*
 * Holds one remote tool as read from the server, with inputSchema kept as parsed hutool JSON
 * rather than text.
 */
package com.telletro.infra.harness.mcp.proxy;

import cn.hutool.json.JSONObject;

import lombok.Data;

/**
 * 远程 MCP Server 的工具描述（tools/list 的一项）
 */
@Data
public class RemoteToolInfo {
    private String name;
    private String description;
    private JSONObject inputSchema;
}
