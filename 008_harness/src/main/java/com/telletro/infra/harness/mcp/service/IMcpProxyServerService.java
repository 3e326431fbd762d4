/*
 * Declares the operations on proxy server records, each taking an org id to scope access: create,
 * update, delete, lookup by id or by code, moving the status to published or archived, listing
 * published servers, and turning a list of remote tool descriptions into proxy tool rows for one
 * server, returning how many were added.
 */
package com.telletro.infra.harness.mcp.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.mcp.dto.McpProxyServerDto;
import com.telletro.infra.harness.mcp.entity.McpProxyServerEntity;
import com.telletro.infra.harness.mcp.proxy.RemoteToolInfo;

import java.util.List;

public interface IMcpProxyServerService extends IBaseService<McpProxyServerEntity> {

    McpProxyServerEntity createServer(McpProxyServerDto dto, Long orgId, Long userId);

    McpProxyServerEntity updateServer(McpProxyServerDto dto, Long orgId);

    void deleteServer(String serverId, Long orgId);

    McpProxyServerEntity getServerDetail(String serverId, Long orgId);

    McpProxyServerEntity getByServerCode(String serverCode, Long orgId);

    String publishServer(String serverId, Long orgId);

    String archiveServer(String serverId, Long orgId);

    List<McpProxyServerEntity> listPublishedServers(Long orgId);

    int importRemoteTools(String serverId, List<RemoteToolInfo> tools, Long orgId);
}
