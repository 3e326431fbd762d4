/*
 * Manages proxy server records and the proxy tools attached to them, handing tool storage to the
 * proxy tool service. Every id-based operation goes through requireOwned, which loads the row and
 * rejects it unless the org isolation support lets the caller's org access it. Code lookups and
 * listings instead first ask orgRequiredForQuery and then narrow the query with scope. Deleting a
 * server removes its tools first. Importing remote tools builds each tool code from the server
 * code and skips codes already stored.
 */
package com.telletro.infra.harness.mcp.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.mcp.dto.McpProxyServerDto;
import com.telletro.infra.harness.mcp.entity.McpProxyServerEntity;
import com.telletro.infra.harness.mcp.entity.McpProxyToolEntity;
import com.telletro.infra.harness.mcp.mapper.McpProxyServerMapper;
import com.telletro.infra.harness.mcp.proxy.RemoteToolInfo;
import com.telletro.infra.harness.mcp.service.IMcpProxyServerService;
import com.telletro.infra.harness.mcp.service.IMcpProxyToolService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
public class McpProxyServerServiceImpl extends IBaseServiceImpl<McpProxyServerEntity, McpProxyServerMapper>
        implements IMcpProxyServerService {

    @Autowired
    private IMcpProxyToolService proxyToolService;

    @Autowired
    private OrgIsolationSupport orgIsolation;

    // Removing a server also removes all of its proxy tools
    @Override
    public boolean removeById(java.io.Serializable id) {
        // Tools are deleted before the server row, keyed by the id rendered as text because tool
        // rows hold their server id as a String. This runs on every removeById call, including the
        // one from deleteServer.
        proxyToolService.deleteToolsByServerId(String.valueOf(id));
        return super.removeById(id);
    }

    @Override
    public McpProxyServerEntity createServer(McpProxyServerDto dto, Long orgId, Long operatorId) {
        Assert.hasText(dto.getServerName(), "服务器名称不能为空");
        Assert.hasText(dto.getServerCode(), "服务器编码不能为空");

        // The count is not narrowed by org, so a code already used by any org is refused.
        if (countByServerCode(dto.getServerCode()) > 0) {
            throw new IllegalArgumentException("服务器编码已存在: " + dto.getServerCode());
        }

        McpProxyServerEntity server = new McpProxyServerEntity();
        // Skipping id means any id carried in the dto is not copied onto the new row.
        BeanUtil.copyProperties(dto, server, "id");

        // The org is set only when hasOrg accepts it, and the operator only when non-null and
        // non-zero. Blank status, version and proxy type fall back to draft, 1.0.0 and HTTP.
        if (OrgIsolationSupport.hasOrg(orgId)) server.setOrgId(orgId);
        if (operatorId != null && operatorId != 0L) server.setOperatorId(operatorId);
        if (StrUtil.isBlank(server.getStatus())) server.setStatus("draft");
        if (StrUtil.isBlank(server.getVersion())) server.setVersion("1.0.0");
        if (StrUtil.isBlank(server.getProxyType())) server.setProxyType("HTTP");

        save(server);
        log.info("创建MCP代理服务器成功: serverCode={}, id={}, orgId={}", server.getServerCode(), server.getId(), server.getOrgId());
        return server;
    }

    @Override
    public McpProxyServerEntity updateServer(McpProxyServerDto dto, Long orgId) {
        Assert.hasText(dto.getId(), "服务器 ID 不能为空");

        // Ownership is checked before anything from the dto is applied; a missing id and a foreign
        // one throw the same error.
        McpProxyServerEntity server = requireOwned(Long.parseLong(dto.getId()), orgId);

        // The uniqueness check runs only when the code actually changes, so resubmitting the
        // server's own code does not collide with itself.
        if (StrUtil.isNotBlank(dto.getServerCode()) && !dto.getServerCode().equals(server.getServerCode())) {
            if (countByServerCode(dto.getServerCode()) > 0) {
                throw new IllegalArgumentException("服务器编码已存在: " + dto.getServerCode());
            }
        }

        // Skipping id keeps the update aimed at the row loaded above.
        BeanUtil.copyProperties(dto, server, "id");
        updateById(server);
        log.info("更新MCP代理服务器成功: id={}", server.getId());
        return server;
    }

    @Override
    public void deleteServer(String id, Long orgId) {
        Assert.hasText(id, "服务器 ID 不能为空");
        // Called for its ownership check, which throws before any tool or server row is removed.
        requireOwned(Long.parseLong(id), orgId);
        removeById(Long.parseLong(id));
        log.info("删除MCP代理服务器成功: id={}", id);
    }

    @Override
    public McpProxyServerEntity getServerDetail(String id, Long orgId) {
        Assert.hasText(id, "服务器 ID 不能为空");
        return requireOwned(Long.parseLong(id), orgId);
    }

    @Override
    public McpProxyServerEntity getByServerCode(String serverCode, Long orgId) {
        // When the org is not accepted, null is returned without querying. LIMIT 1 keeps getOne to
        // a single row.
        if (!orgIsolation.orgRequiredForQuery(orgId)) return null;
        return getOne(scope(new LambdaQueryWrapper<McpProxyServerEntity>()
                        .eq(McpProxyServerEntity::getServerCode, serverCode), orgId).last("LIMIT 1"));
    }

    @Override
    public String publishServer(String id, Long orgId) {
        Assert.hasText(id, "服务器 ID 不能为空");
        McpProxyServerEntity server = requireOwned(Long.parseLong(id), orgId);
        // Only the server's status changes; its tools keep whatever status they already have.
        server.setStatus("published");
        updateById(server);
        log.info("发布MCP代理服务器成功: id={}, serverCode={}", id, server.getServerCode());
        return "发布成功";
    }

    @Override
    public String archiveServer(String id, Long orgId) {
        Assert.hasText(id, "服务器 ID 不能为空");
        McpProxyServerEntity server = requireOwned(Long.parseLong(id), orgId);
        server.setStatus("archived");
        updateById(server);
        log.info("归档MCP代理服务器成功: id={}", id);
        return "归档成功";
    }

    @Override
    public List<McpProxyServerEntity> listPublishedServers(Long orgId) {
        // An empty list is returned instead of running an unscoped query when the org is not
        // accepted.
        if (!orgIsolation.orgRequiredForQuery(orgId)) return List.of();
        return list(scope(new LambdaQueryWrapper<McpProxyServerEntity>()
                .eq(McpProxyServerEntity::getStatus, "published"), orgId));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int importRemoteTools(String serverId, List<RemoteToolInfo> tools, Long orgId) {
        Assert.hasText(serverId, "服务器 ID 不能为空");
        McpProxyServerEntity server = requireOwned(Long.parseLong(serverId), orgId);

        int count = 0;
        for (RemoteToolInfo toolInfo : tools) {
            // Example: server code weather and remote tool forecast give the tool code
            // weather_forecast.
            String toolCode = server.getServerCode() + "_" + toolInfo.getName();

            // The code lookup is not scoped by org, so a matching code in any org causes a skip.
            // Skipped tools are not counted in the result.
            McpProxyToolEntity existing = proxyToolService.getByToolCode(toolCode);
            if (existing != null) {
                log.warn("工具已存在，跳过导入: toolCode={}", toolCode);
                continue;
            }

            McpProxyToolEntity tool = new McpProxyToolEntity();
            tool.setServerId(serverId);
            tool.setRemoteToolName(toolInfo.getName());
            tool.setToolName(toolInfo.getName());
            tool.setToolCode(toolCode);
            tool.setDescription(toolInfo.getDescription());
            // The schema is stored as its toString text, or null when the remote tool has none.
            tool.setInputSchema(toolInfo.getInputSchema() != null ? toolInfo.getInputSchema().toString() : null);
            // New tools take the server's current status and org, so tools imported into a
            // published server start out published.
            tool.setStatus(server.getStatus());
            tool.setOrgId(server.getOrgId());

            proxyToolService.save(tool);
            count++;
        }

        log.info("导入远程工具成功: serverId={}, count={}", serverId, count);
        return count;
    }


    private long countByServerCode(String serverCode) {
        return count(new LambdaQueryWrapper<McpProxyServerEntity>().eq(McpProxyServerEntity::getServerCode, serverCode));
    }

    /**
     * A missing row and a denied org raise the same message, so callers cannot tell them apart.
     */
    private McpProxyServerEntity requireOwned(Long id, Long orgId) {
        McpProxyServerEntity e = getById(id);
        if (e == null || !orgIsolation.canAccess(e.getOrgId(), orgId)) {
            throw new IllegalArgumentException("服务器不存在");
        }
        return e;
    }

    // Restrict the query to the given org when org isolation is enabled
    private LambdaQueryWrapper<McpProxyServerEntity> scope(LambdaQueryWrapper<McpProxyServerEntity> qw, Long orgId) {
        // With isolation off, the wrapper is returned unchanged and the query spans every org.
        if (orgIsolation.enabled()) {
            qw.eq(InfraBaseEntity::getOrgId, orgId);
        }
        return qw;
    }

}
