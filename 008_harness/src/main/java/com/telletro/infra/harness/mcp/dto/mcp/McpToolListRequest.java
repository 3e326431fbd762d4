package com.telletro.infra.harness.mcp.dto.mcp;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MCP 工具列表请求 DTO。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McpToolListRequest {
  /**
   * 分类 ID 列表。
   */
  private List<String> categoryIds;
  
  /**
   * Server ID 列表。
   */
  private List<String> serverIds;
}
