/*
 * Holds the result of an MCP tool call as a list of typed content entries plus an error flag, and
 * offers two factory methods that build the common single-text-entry shapes.
 */
package com.telletro.infra.harness.mcp.dto.mcp;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MCP 工具调用响应 DTO。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McpToolCallResponse {
  /**
   * 内容列表。
   */
  private List<McpContent> content;
  
  /**
   * 是否错误。
   */
  private boolean isError;
  
  /**
   * MCP 内容。
   */
  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class McpContent {
    /**
     * 内容类型。
     */
    private String type;
    
    /**
     * 文本内容。
     */
    private String text;
  }

  /**
   * 成功响应。
   */
  public static McpToolCallResponse success(String text) {
    // Wraps the text in exactly one content entry of type "text". Because List.of is immutable,
    // calling add on the returned content list throws an exception.
    return McpToolCallResponse.builder()
        .content(List.of(McpContent.builder().type("text").text(text).build()))
        .isError(false)
        .build();
  }

  /**
   * 错误响应。
   */
  public static McpToolCallResponse error(String errorMessage) {
    // Builds the same single text entry as success and differs only in isError being true, so
    // callers must check the flag to tell a failure apart.
    return McpToolCallResponse.builder()
        .content(List.of(McpContent.builder().type("text").text(errorMessage).build()))
        .isError(true)
        .build();
  }
}
