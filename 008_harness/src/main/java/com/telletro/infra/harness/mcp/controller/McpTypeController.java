/*
 * Serves a GET endpoint that builds the MCP type list for the current organization by merging
 * category-based custom types with proxy-server types into one response. The handler reads the org
 * id once and passes it to two builders, which each load tools for that org. Both builders map
 * their own tool entity type to a shared summary shape through overloaded converters. Custom types
 * always come before proxy types in the result. Any exception from either builder is caught at the
 * top and returned as an error result, so a partial list is never sent.
 */
package com.telletro.infra.harness.mcp.controller;

import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.entity.CategoryEntity;
import com.telletro.infra.harness.mcp.dto.mcp.McpTypeListResponse;
import com.telletro.infra.harness.mcp.entity.McpProxyServerEntity;
import com.telletro.infra.harness.mcp.entity.McpProxyToolEntity;
import com.telletro.infra.harness.mcp.entity.McpToolEntity;
import com.telletro.infra.harness.mcp.service.IMcpProxyServerService;
import com.telletro.infra.harness.mcp.service.IMcpProxyToolService;
import com.telletro.infra.harness.mcp.service.IMcpToolService;
import com.telletro.infra.harness.service.ICategoryService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * MCP 类型查询控制器。
 *
 * <p>GET /api/infra/harness/mcp/types —— 返回 MCP 类型列表（custom-{catId} + proxy-{serverId}）
 * 仅返回已发布类型；租户隔离启用时仅返回含本租户工具的类型。</p>
 */
@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/mcp/types")
public class McpTypeController {

    @Autowired
    private IMcpToolService mcpToolService;

    @Autowired
    private IMcpProxyServerService mcpProxyServerService;

    @Autowired
    private IMcpProxyToolService mcpProxyToolService;

    /**
     * Spring leaves this null when no ICategoryService bean exists, and buildCustomTypes then
     * returns no custom types at all.
     */
    @Autowired(required = false)
    private ICategoryService categoryService;

    @Autowired
    private OrgIsolationSupport orgIsolation;

    /** 查询 MCP 类型列表 */
    @GetMapping
    public AjaxResult listMcpTypes() {
        try {
            // The org id is resolved once per request and shared by both builders, so custom and
            // proxy tools are filtered for the same org.
            Long orgId = McpAccountContext.currentOrg();
            List<McpTypeListResponse.McpTypeInfo> types = new ArrayList<>();

            types.addAll(buildCustomTypes(orgId));
            types.addAll(buildProxyTypes(orgId));

            return AjaxResult.success(types);
        } catch (Exception e) {
            log.error("查询 MCP 类型列表失败", e);
            // The exception message goes into the response text, while the full stack trace goes
            // only to the log.
            return AjaxResult.error("查询 MCP 类型列表失败: " + e.getMessage());
        }
    }

    // ===================== 内部构建方法 =====================

    private List<McpTypeListResponse.McpTypeInfo> buildCustomTypes(Long orgId) {
        List<McpTypeListResponse.McpTypeInfo> result = new ArrayList<>();
        if (categoryService == null) {
            return result;
        }

        // Every category whose type is "mcp" is loaded, with no org filter; the org is applied
        // only through the tool lookup below.
        List<CategoryEntity> categories = categoryService.list(
                new LambdaQueryWrapper<CategoryEntity>()
                        .eq(CategoryEntity::getCategoryType, "mcp"));

        if (categories == null || categories.isEmpty()) {
            return result;
        }

        List<McpToolEntity> allTools = mcpToolService.listAllTools(orgId);
        // Tools with no category id are dropped before grouping, so they never show up under any
        // custom type.
        Map<String, List<McpToolEntity>> toolsByCategory = allTools.stream()
                .filter(t -> t.getCategoryId() != null)
                .collect(Collectors.groupingBy(McpToolEntity::getCategoryId));

        for (CategoryEntity cat : categories) {
            // Category ids are matched as strings against the tools' category ids, so a category
            // with id 12 collects the tools whose category id is "12"; a category with no tools
            // gets an empty list.
            List<McpToolEntity> tools = toolsByCategory.getOrDefault(String.valueOf(cat.getId()), List.of());
            // When isolation is on, a category with no tools for this org is hidden. When it is
            // off, the category is still listed with an empty tool list.
            if (orgIsolation.enabled() && tools.isEmpty()) {
                continue;
            }
            // Custom types are always reported with status "published"; their status does not come
            // from the category.
            result.add(McpTypeListResponse.McpTypeInfo.builder()
                    .typeId("custom-" + cat.getId())
                    .typeName(cat.getCategoryName())
                    .typeCode(cat.getCategoryCode())
                    .typeKind("custom")
                    .description(cat.getDescription())
                    .icon(cat.getIcon())
                    .status("published")
                    .tools(tools.stream().map(this::toToolSummary).collect(Collectors.toList()))
                    .build());
        }
        return result;
    }

    private List<McpTypeListResponse.McpTypeInfo> buildProxyTypes(Long orgId) {
        List<McpTypeListResponse.McpTypeInfo> result = new ArrayList<>();
        // Only servers returned by listPublishedServers are turned into types, and unlike custom
        // types, a server is kept even when it has no tools.
        List<McpProxyServerEntity> servers = mcpProxyServerService.listPublishedServers(orgId);
        if (servers == null || servers.isEmpty()) {
            return result;
        }

        for (McpProxyServerEntity server : servers) {
            // This issues one tool query per server, and a null result is mapped to an empty tool
            // list below.
            List<McpProxyToolEntity> tools = mcpProxyToolService.listToolsByServerId(
                    String.valueOf(server.getId()), orgId);
            // Unlike custom types, proxy types take their status from the server and also carry
            // the proxy URL and proxy type.
            result.add(McpTypeListResponse.McpTypeInfo.builder()
                    .typeId("proxy-" + server.getId())
                    .typeName(server.getServerName())
                    .typeCode(server.getServerCode())
                    .typeKind("proxy")
                    .description(server.getDescription())
                    .icon(server.getIcon())
                    .status(server.getStatus())
                    .proxyUrl(server.getProxyUrl())
                    .proxyType(server.getProxyType())
                    .tools(tools == null ? List.of() : tools.stream().map(this::toToolSummary).collect(Collectors.toList()))
                    .build());
        }
        return result;
    }

    private McpTypeListResponse.McpToolSummary toToolSummary(McpToolEntity tool) {
        return McpTypeListResponse.McpToolSummary.builder()
                .toolId(String.valueOf(tool.getId()))
                .toolName(tool.getToolName())
                .toolCode(tool.getToolCode())
                .description(tool.getDescription())
                .inputSchema(parseSchema(tool.getInputSchema()))
                .status(tool.getStatus())
                .build();
    }

    private McpTypeListResponse.McpToolSummary toToolSummary(McpProxyToolEntity tool) {
        return McpTypeListResponse.McpToolSummary.builder()
                .toolId(String.valueOf(tool.getId()))
                .toolName(tool.getToolName())
                .toolCode(tool.getToolCode())
                .description(tool.getDescription())
                .inputSchema(parseSchema(tool.getInputSchema()))
                .status(tool.getStatus())
                .build();
    }

    /** 将输入参数 schema JSON 字符串解析为对象；解析失败则保留原字符串 */
    private Object parseSchema(String inputSchema) {
        // A null or whitespace-only schema becomes null in the summary rather than an empty
        // object.
        if (inputSchema == null || inputSchema.isBlank()) return null;
        try {
            return JSONUtil.parseObj(inputSchema);
        } catch (Exception e) {
            // Text that fails to parse as a JSON object, such as "abc", is passed through
            // unchanged, so inputSchema may be either a parsed object or a raw string.
            return inputSchema;
        }
    }
}
