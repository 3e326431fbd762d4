/*
 * Declares create, update, delete, lookup, publish and archive operations on tool records, each
 * scoped by an org id, with create also taking the acting user id. It also lists all tools or only
 * the published ones, filters published tools by category ids, sets consumed points as a
 * BigDecimal, and tests whether a numeric tool id belongs to an org.
 */
package com.telletro.infra.harness.mcp.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.mcp.dto.McpToolDto;
import com.telletro.infra.harness.mcp.entity.McpToolEntity;

import java.util.List;

public interface IMcpToolService extends IBaseService<McpToolEntity> {

    McpToolEntity createTool(McpToolDto dto, Long orgIdStr, Long userIdStr);

    McpToolEntity updateTool(McpToolDto dto, Long orgIdStr);

    void deleteTool(String id, Long orgIdStr);

    McpToolEntity getToolDetail(String id, Long orgIdStr);

    McpToolEntity getByToolCode(String toolCode, Long orgIdStr);

    String publishTool(String id, Long orgIdStr);

    String archiveTool(String id, Long orgIdStr);

    List<McpToolEntity> listPublishedTools(Long orgIdStr);

    List<McpToolEntity> listAllTools(Long orgIdStr);

    List<McpToolEntity> listPublishedToolsByCategoryIds(List<String> categoryIds, Long orgIdStr);

    void setConsumePoints(String id, java.math.BigDecimal points, Long orgIdStr);

    boolean isOwnedBy(Long toolId, Long orgId);
}
