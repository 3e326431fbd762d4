package com.telletro.infra.harness.mcp.dto.mcp;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MCP 工具列表响应 DTO。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McpToolListResponse {
  /**
   * 工具列表。
   */
  private List<McpToolInfo> tools;
  
  /**
   * MCP 工具信息。
   */
  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class McpToolInfo {
    /**
     * 工具名称。
     */
    private String name;
    
    /**
     * 工具描述。
     */
    private String description;
    
    /**
     * 输入参数 schema。
     */
    private Object inputSchema;
  }
}
