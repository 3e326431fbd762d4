/*
 * Stores and queries the tool records that belong to proxy servers. Id-based changes (publish,
 * archive, consume points) load the row through requireOwned, which rejects rows the caller's org
 * may not access. List queries first check orgRequiredForQuery and then add an org filter through
 * scope when isolation is enabled. Lookup by tool code and bulk delete by server id apply no org
 * filter.
 */
package com.telletro.infra.harness.mcp.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.mcp.entity.McpProxyToolEntity;
import com.telletro.infra.harness.mcp.mapper.McpProxyToolMapper;
import com.telletro.infra.harness.mcp.service.IMcpProxyToolService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Slf4j
@Service
public class McpProxyToolServiceImpl extends IBaseServiceImpl<McpProxyToolEntity, McpProxyToolMapper>
        implements IMcpProxyToolService {

    @Autowired
    private OrgIsolationSupport orgIsolation;

    @Override
    public List<McpProxyToolEntity> listToolsByServerId(String serverId, Long orgId) {
        if (!orgIsolation.orgRequiredForQuery(orgId)) return List.of();
        // Results are sorted by tool name in ascending order.
        return list(scope(new LambdaQueryWrapper<McpProxyToolEntity>()
                .eq(McpProxyToolEntity::getServerId, serverId), orgId)
                .orderByAsc(McpProxyToolEntity::getToolName));
    }

    @Override
    public McpProxyToolEntity getByToolCode(String toolCode) {
        // Not scoped by org, so the server import sees tool codes from every org. LIMIT 1 keeps
        // getOne to a single row.
        return getOne(new LambdaQueryWrapper<McpProxyToolEntity>()
                .eq(McpProxyToolEntity::getToolCode, toolCode)
                .last("LIMIT 1"));
    }

    @Override
    public List<McpProxyToolEntity> listPublishedTools(Long orgId) {
        if (!orgIsolation.orgRequiredForQuery(orgId)) return List.of();
        return list(scope(new LambdaQueryWrapper<McpProxyToolEntity>()
                .eq(McpProxyToolEntity::getStatus, "published"), orgId));
    }

    @Override
    public List<McpProxyToolEntity> listPublishedToolsByServerIds(List<String> serverIds, Long orgId) {
        // A null or empty id list falls back to all published tools for the org rather than
        // returning nothing. That fallback does its own org check.
        if (serverIds == null || serverIds.isEmpty()) return listPublishedTools(orgId);
        if (!orgIsolation.orgRequiredForQuery(orgId)) return List.of();
        return list(scope(new LambdaQueryWrapper<McpProxyToolEntity>()
                .eq(McpProxyToolEntity::getStatus, "published")
                .in(McpProxyToolEntity::getServerId, serverIds), orgId));
    }

    @Override
    public String publishTool(String id, Long orgId) {
        Assert.hasText(id, "工具 ID 不能为空");

        McpProxyToolEntity tool = requireOwned(Long.parseLong(id), orgId);
        // Only this tool's status changes; the parent server's status is left as it is.
        tool.setStatus("published");
        updateById(tool);
        log.info("发布MCP代理工具成功: id={}, toolCode={}", id, tool.getToolCode());
        return "发布成功";
    }

    @Override
    public String archiveTool(String id, Long orgId) {
        Assert.hasText(id, "工具 ID 不能为空");

        McpProxyToolEntity tool = requireOwned(Long.parseLong(id), orgId);
        tool.setStatus("archived");
        updateById(tool);
        log.info("归档MCP代理工具成功: id={}", id);
        return "归档成功";
    }

    @Override
    public void deleteToolsByServerId(String serverId) {
        Assert.hasText(serverId, "服务器 ID 不能为空");
        // Matches on server id alone. In the server service this runs from removeById, after
        // deleteServer has checked ownership of the server.
        remove(new LambdaQueryWrapper<McpProxyToolEntity>()
                .eq(McpProxyToolEntity::getServerId, serverId));
        log.info("删除服务器下的所有代理工具成功: serverId={}", serverId);
    }

    @Override
    public void setConsumePoints(String id, java.math.BigDecimal points, Long orgId) {
        Assert.hasText(id, "工具 ID 不能为空");

        McpProxyToolEntity tool = requireOwned(Long.parseLong(id), orgId);
        // The BigDecimal is stored as given, with no range check.
        tool.setConsumePoints(points);
        updateById(tool);
        log.info("设置代理工具消耗积分: id={}, toolCode={}, points={}", id, tool.getToolCode(), points);
    }

    @Override
    public boolean isOwnedBy(Long id, Long orgId) {
        // Returns false both for a missing row and for a row the org cannot access, instead of
        // throwing as requireOwned does.
        McpProxyToolEntity e = getById(id);
        return e != null && orgIsolation.canAccess(e.getOrgId(), orgId);
    }


    private McpProxyToolEntity requireOwned(Long id, Long orgId) {
        McpProxyToolEntity e = getById(id);
        // Missing and inaccessible rows raise the same message.
        if (e == null || !orgIsolation.canAccess(e.getOrgId(), orgId)) {
            throw new IllegalArgumentException("工具不存在");
        }
        return e;
    }

    // Restrict the query to the given org when org isolation is enabled
    private LambdaQueryWrapper<McpProxyToolEntity> scope(LambdaQueryWrapper<McpProxyToolEntity> qw, Long orgId) {
        // With isolation off, the query covers all orgs.
        if (orgIsolation.enabled()) {
            qw.eq(InfraBaseEntity::getOrgId, orgId);
        }
        return qw;
    }

}
