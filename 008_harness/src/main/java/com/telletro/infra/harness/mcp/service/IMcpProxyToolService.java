/*
 * Declares operations on the tool records that belong to proxy servers: listing by server or by
 * published status, lookup by tool code, status changes, bulk removal of one server's tools,
 * setting consumed points, and checking whether a tool id belongs to an org.
 */
package com.telletro.infra.harness.mcp.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.mcp.entity.McpProxyToolEntity;

import java.util.List;

public interface IMcpProxyToolService extends IBaseService<McpProxyToolEntity> {

    List<McpProxyToolEntity> listToolsByServerId(String serverId, Long orgId);

    McpProxyToolEntity getByToolCode(String toolCode);

    List<McpProxyToolEntity> listPublishedTools(Long orgId);

    List<McpProxyToolEntity> listPublishedToolsByServerIds(List<String> serverIds, Long orgId);

    String publishTool(String toolId, Long orgId);

    String archiveTool(String toolId, Long orgId);

    void deleteToolsByServerId(String serverId);

    void setConsumePoints(String toolId, java.math.BigDecimal points, Long orgId);

    boolean isOwnedBy(Long toolId, Long orgId);
}
