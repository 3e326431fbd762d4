package com.telletro.infra.harness.mcp.dto.mcp;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MCP 工具调用请求 DTO。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McpToolCallRequest {
  /**
   * 工具名称。
   */
  private String name;
  
  /**
   * 工具参数。
   */
  private Map<String, Object> arguments;
}
