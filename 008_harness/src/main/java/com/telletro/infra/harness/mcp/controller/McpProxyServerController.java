/*
 * REST endpoints under /api/infra/harness/mcp/proxy-servers manage remote proxied MCP servers and
 * the tools imported from them, scoped to the tenant read from the JWT. Handlers get the tenant
 * through currentOrg, which delegates to McpAccountContext, and pass it to IMcpProxyServerService
 * or IMcpProxyToolService; most of them catch exceptions and return AjaxResult errors instead of
 * letting them propagate. The connection endpoints open one short-lived McpProxyClient per
 * request, call initialize first and close the client through try-with-resources. Importing and
 * invoking use the URL, headers and type stored on the saved server, not those in the request.
 */
package com.telletro.infra.harness.mcp.controller;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.mcp.dto.McpProxyServerDto;
import com.telletro.infra.harness.mcp.entity.McpProxyServerEntity;
import com.telletro.infra.harness.mcp.entity.McpProxyToolEntity;
import com.telletro.infra.harness.mcp.proxy.McpProxyClient;
import com.telletro.infra.harness.mcp.proxy.RemoteToolInfo;
import com.telletro.infra.harness.mcp.service.IMcpProxyServerService;
import com.telletro.infra.harness.mcp.service.IMcpProxyToolService;

import io.swagger.annotations.ApiParam;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Prototype scope makes Spring create a new controller instance for each lookup of this bean; the
 * inherited paging support reaches the server service through getFeign.
 */
@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/mcp/proxy-servers")
public class McpProxyServerController extends BaseController<McpProxyServerEntity, IMcpProxyServerService> {

    /**
     * Serves the server CRUD and lifecycle calls, and is also returned by getFeign for the generic
     * datatables query.
     */
    @Autowired
    private IMcpProxyServerService proxyServerService;

    @Autowired
    private IMcpProxyToolService proxyToolService;

    /**
     * Used only by invokeProxyTool, which reads the tool entity directly and so has to check its
     * tenant itself.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * Detail and delete replies use this fixed text in place of the exception message, so every
     * failure on those paths, whatever its cause, gets the same reply.
     */
    private static final String SERVER_DENIED_MSG = "服务器不存在";
    private static final String TOOL_DENIED_MSG = "工具不存在";

    /**
     * 通用列表查询
     */
    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        log.debug("page = {}", ToStringBuilder.reflectionToString(page));
        return toPage(model, this.getFeign(), page);
    }

    /**
     * 创建远程代理 MCP 服务器
     */
    @PostMapping("/create")
    public AjaxResult createServer(@RequestBody McpProxyServerDto dto) {
        try {
            // The tenant may be null when OrgIsolationSupport rejects it, and the creator may be
            // null when the JWT carries no usable ID; both are passed to the service as they are.
            McpProxyServerEntity entity = proxyServerService.createServer(dto, currentOrg(), McpAccountContext.operatorId());
            return AjaxResult.success("创建成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 更新代理服务器
     */
    @PutMapping("/update")
    public AjaxResult updateServer(@RequestBody McpProxyServerDto dto) {
        try {
            McpProxyServerEntity entity = proxyServerService.updateServer(dto, currentOrg());
            return AjaxResult.success("更新成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 获取服务器详情
     */
    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            // Any failure, including a server outside the current tenant, is reported as the fixed
            // not-found text.
            return AjaxResult.success(proxyServerService.getServerDetail(id, currentOrg()));
        } catch (Exception e) {
            return AjaxResult.error(SERVER_DENIED_MSG);
        }
    }

    /**
     * 删除代理服务器
     */
    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // An empty or whitespace-only path value is rejected before the tenant is looked up.
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        Long orgId = currentOrg();
        // IDs are comma separated and trimmed, and blank pieces are skipped, so "1,,2" deletes 1
        // and 2. Deletion stops at the first failure, servers deleted before it stay deleted, and
        // the reply is the fixed not-found text.
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                try {
                    proxyServerService.deleteServer(id.trim(), orgId);
                } catch (Exception e) {
                    return AjaxResult.error(SERVER_DENIED_MSG);
                }
            }
        }
        return AjaxResult.success();
    }

    /**
     * 发布服务器
     */
    @PutMapping("/publish/{serverId}")
    public AjaxResult publishServer(@ApiParam("服务器ID") @PathVariable String serverId) {
        try {
            // The service returns the text shown to the user on success; on failure the exception
            // message is returned instead.
            String msg = proxyServerService.publishServer(serverId, currentOrg());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 归档服务器
     */
    @PutMapping("/archive/{serverId}")
    public AjaxResult archiveServer(@ApiParam("服务器ID") @PathVariable String serverId) {
        try {
            String msg = proxyServerService.archiveServer(serverId, currentOrg());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 查询服务器下的工具列表
     */
    @GetMapping("/tools/{serverId}")
    public AjaxResult listServerTools(@ApiParam("服务器ID") @PathVariable String serverId) {
        try {
            // The service receives the tenant, so the list covers only tools of a server the
            // caller's tenant can reach.
            List<McpProxyToolEntity> tools = proxyToolService.listToolsByServerId(serverId, currentOrg());
            return AjaxResult.success(tools);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 发布远程代理工具
     */
    @PutMapping("/tools/publish/{toolId}")
    public AjaxResult publishTool(@ApiParam("工具ID") @PathVariable String toolId) {
        try {
            String msg = proxyToolService.publishTool(toolId, currentOrg());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 归档远程代理工具
     */
    @PutMapping("/tools/archive/{toolId}")
    public AjaxResult archiveTool(@ApiParam("工具ID") @PathVariable String toolId) {
        try {
            String msg = proxyToolService.archiveTool(toolId, currentOrg());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 删除远程代理工具
     */
    @DeleteMapping("/tools/delete/{toolId}")
    public AjaxResult deleteTool(@ApiParam("工具ID") @PathVariable String toolId) {
        try {
            // Ownership is checked before removal, because removeById takes only the ID. A
            // non-numeric toolId makes Long.parseLong throw NumberFormatException, whose message
            // becomes the error reply.
            if (!proxyToolService.isOwnedBy(Long.parseLong(toolId), currentOrg())) {
                return AjaxResult.error(TOOL_DENIED_MSG);
            }
            proxyToolService.removeById(Long.parseLong(toolId));
            return AjaxResult.success("删除成功");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 远程代理工具消耗积分设置
     */
    @PutMapping("/tools/set-points/{toolId}")
    public AjaxResult setProxyToolConsumePoints(@ApiParam("工具ID") @PathVariable String toolId,
                                                @RequestBody Map<String, Object> body) {
        try {
            // A null or blank consumePoints is passed to the service as null. Other values go
            // through BigDecimal: "12.5" is stored as 12.5, "-1" is rejected here, and "abc"
            // throws NumberFormatException, whose message is returned.
            Object pointsObj = body.get("consumePoints");
            BigDecimal points = null;
            if (pointsObj != null && !pointsObj.toString().isBlank()) {
                points = new BigDecimal(pointsObj.toString());
                if (points.compareTo(BigDecimal.ZERO) < 0) {
                    return AjaxResult.error("积分不能为负数");
                }
            }
            proxyToolService.setConsumePoints(toolId, points, currentOrg());
            return AjaxResult.success("设置成功");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 测试代理连接（initialize 握手验证）
     */
    @PostMapping("/test-proxy")
    public AjaxResult testProxyConnection(@RequestBody McpProxyServerDto dto) {
        try {
            String proxyUrl = dto.getProxyUrl();
            // No client is built without a URL; only presence is checked here, not the URL's
            // format.
            if (proxyUrl == null || proxyUrl.isBlank()) {
                return AjaxResult.error("代理地址不能为空");
            }

            // The client is closed whether the handshake succeeds or throws, and the data returned
            // by initialize is sent back unchanged.
            try (McpProxyClient client = new McpProxyClient(proxyUrl, dto.getProxyHeaders(), dto.getProxyType())) {
                Object result = client.initialize();
                return AjaxResult.success("连接成功", result);
            }
        } catch (Exception e) {
            log.error("测试代理连接失败", e);
            return AjaxResult.error("连接失败: " + e.getMessage());
        }
    }

    /**
     * 获取远程工具列表
     */
    @PostMapping("/fetch-remote-tools")
    public AjaxResult fetchRemoteTools(@RequestBody McpProxyServerDto dto) {
        try {
            String proxyUrl = dto.getProxyUrl();
            if (proxyUrl == null || proxyUrl.isBlank()) {
                return AjaxResult.error("代理地址不能为空");
            }

            try (McpProxyClient client = new McpProxyClient(proxyUrl, dto.getProxyHeaders(), dto.getProxyType())) {
                // The handshake must come before listTools; the result of initialize is not needed
                // here.
                client.initialize();
                List<RemoteToolInfo> tools = client.listTools();
                return AjaxResult.success("获取成功", tools);
            }
        } catch (Exception e) {
            log.error("获取远程工具列表失败", e);
            return AjaxResult.error("获取失败: " + e.getMessage());
        }
    }

    /**
     * 导入选中的远程工具
     */
    @PostMapping("/import-remote-tools")
    public AjaxResult importRemoteTools(@RequestBody McpProxyServerDto dto) {
        try {
            String serverId = dto.getId();
            // The server ID must be present because the remote connection settings are loaded from
            // the saved server, not from this request.
            if (serverId == null || serverId.isBlank()) {
                return AjaxResult.error("服务器 ID 不能为空");
            }

            List<String> selectedToolNames = dto.getSelectedToolNames();
            if (selectedToolNames == null || selectedToolNames.isEmpty()) {
                return AjaxResult.error("请选择要导入的工具");
            }

            // 获取服务器详情
            McpProxyServerEntity server = proxyServerService.getServerDetail(serverId, currentOrg());

            // 获取远程工具列表
            try (McpProxyClient client = new McpProxyClient(server.getProxyUrl(), server.getProxyHeaders(), server.getProxyType())) {
                client.initialize();
                List<RemoteToolInfo> allTools = client.listTools();

                // 过滤出选中的工具
                List<RemoteToolInfo> selectedTools = allTools.stream()
                        .filter(t -> selectedToolNames.contains(t.getName()))
                        .collect(Collectors.toList());

                // 导入工具
                int count = proxyServerService.importRemoteTools(serverId, selectedTools, currentOrg());

                return AjaxResult.success("导入成功，共导入 " + count + " 个工具");
            }
        } catch (Exception e) {
            log.error("导入远程工具失败", e);
            return AjaxResult.error("导入失败: " + e.getMessage());
        }
    }

    /**
     * 调试调用代理工具
     */
    @PostMapping("/invoke-proxy")
    public AjaxResult invokeProxyTool(@RequestBody McpProxyServerDto dto) {
        try {
            String toolId = dto.getToolId();
            if (toolId == null || toolId.isBlank()) {
                return AjaxResult.error("工具 ID 不能为空");
            }

            // 获取工具信息
            McpProxyToolEntity tool = proxyToolService.getById(Long.parseLong(toolId));
            // A missing tool and a tool owned by another tenant produce the same reply.
            if (tool == null || !orgIsolation.canAccess(tool.getOrgId(), currentOrg())) {
                return AjaxResult.error(TOOL_DENIED_MSG);
            }

            // 获取服务器信息
            McpProxyServerEntity server = proxyServerService.getServerDetail(tool.getServerId(), currentOrg());
            if (server == null) {
                return AjaxResult.error("关联的代理服务器不存在");
            }

            // 获取远程工具名称（优先使用 remoteToolName，回退到 toolCode）
            String remoteToolName = StrUtil.isNotBlank(tool.getRemoteToolName())
                    ? tool.getRemoteToolName()
                    : tool.getToolCode();

            // 调用远程工具
            try (McpProxyClient client = new McpProxyClient(server.getProxyUrl(), server.getProxyHeaders(), server.getProxyType())) {
                try {
                    client.initialize();
                } catch (Exception ex) {
                    // SSE 握手失败视为致命错误，不继续调用
                    if ("SSE".equalsIgnoreCase(server.getProxyType())) {
                        // This exception leaves through the outer catch, so the caller sees "调用失败:
                        // SSE 连接初始化失败: …".
                        throw new RuntimeException("SSE 连接初始化失败: " + ex.getMessage(), ex);
                    }
                    // 其他类型握手失败不中断，继续调用
                    log.warn("PROXY initialize 握手失败，继续尝试调用: {}", ex.getMessage());
                }
                // The request's inputArguments are forwarded unchanged as the tool arguments.
                Object result = client.callTool(remoteToolName, dto.getInputArguments());
                return AjaxResult.success("调用成功", result);
            }
        } catch (Exception e) {
            log.error("调试调用代理工具失败", e);
            return AjaxResult.error("调用失败: " + e.getMessage());
        }
    }

    @Override
    public IMcpProxyServerService getFeign() {
        // Gives the inherited datatables paging the service it queries.
        return proxyServerService;
    }

    /**
     * 当前租户 ID（无有效租户时返回 null）
     */
    private Long currentOrg() {
        return McpAccountContext.currentOrg();
    }
}
