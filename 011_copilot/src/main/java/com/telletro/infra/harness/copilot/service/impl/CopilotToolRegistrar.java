/*
 * Builds a fresh ToolRegistry for each copilot task and keeps per-task side state for later
 * lookups. buildToolRegistry creates a CopilotToolContext from the task arguments, then registers
 * tools in a fixed order: engine-handled placeholders, page and plan tools when their stores have
 * data, scanned annotated tools, dynamic tools, meta tools when routing is on, the subagent and
 * CodeMode entries, and finally MCP tools. The MCP tools are registered last and skip any name
 * already present, so earlier sources win on clashes. The finished context and any generated MCP
 * prompt are kept in two concurrent maps keyed by task id. getPublishedPaths and getMcpPrompt read
 * them until removeTaskContext drops both.
 */
package com.telletro.infra.harness.copilot.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.codemode.CodeModeConfig;
import com.telletro.infra.harness.copilot.config.CopilotToolRoutingProperties;
import com.telletro.infra.harness.copilot.dto.CopilotPageCatalogDto;
import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.plan.CopilotPlanItemStore;
import com.telletro.infra.harness.copilot.session.CopilotPageCatalogStore;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.copilot.tools.skill.CopilotSkillInfo;
import com.telletro.infra.harness.mcp.entity.McpProxyServerEntity;
import com.telletro.infra.harness.mcp.entity.McpProxyToolEntity;
import com.telletro.infra.harness.mcp.entity.McpToolEntity;
import com.telletro.infra.harness.mcp.executor.McpToolExecutorRegistry;
import com.telletro.infra.harness.mcp.proxy.McpProxyClient;
import com.telletro.infra.harness.mcp.service.IMcpProxyServerService;
import com.telletro.infra.harness.mcp.service.IMcpProxyToolService;
import com.telletro.infra.harness.mcp.service.IMcpToolService;
import com.telletro.infra.harness.point.service.IPointService;
import com.telletro.infra.harness.toolkit.CopilotToolScanner;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolPurpose;
import com.telletro.infra.harness.toolkit.ToolRegistry;
import com.telletro.infra.harness.toolkit.ToolRoutingSupport;
import com.telletro.infra.harness.toolkit.schema.SchemaValidatorService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 工具注册器。
 * <p>
 * 按任务构建工具注册表：注册 HITL 占位工具、页面导航工具、计划工具、注解式工具、动态工具、
 * （路由开启时的）元工具、子代理工具、CodeMode 工具与 MCP 工具。
 * 路由开启时只常驻列为预加载的分组，其余由元工具（list_tool_catalog / load_tools）按需加载；路由关闭时全量常驻。
 */
@Slf4j
@Component
public class CopilotToolRegistrar {

    /**
     * Per-task plan items. Its hasPlan result decides at build time whether the plan tools exist,
     * and the plan tool handlers read and write it on every call.
     */
    @Autowired
    private CopilotPlanItemStore planItemStore;

    /**
     * Supplies the routing switch and the preload category set that decide which scanned tools are
     * active from the start.
     */
    @Autowired
    private CopilotToolRoutingProperties routingProperties;

    /**
     * Used for the startup validation of the copilot domain, and for registering annotated tools
     * and their category descriptions into each task's registry.
     */
    @Autowired
    private CopilotToolScanner toolScanner;

    /**
     * Per-task page catalog. An empty or missing catalog suppresses both page tools, and open_page
     * resolves its targets against it at call time.
     */
    @Autowired
    private CopilotPageCatalogStore pageCatalogStore;

    /**
     * Optional bean. Together with mcpToolExecutorRegistry and a non-empty category list, it must
     * be present for custom MCP tools to be registered.
     */
    @Autowired(required = false)
    private IMcpToolService mcpToolService;

    /**
     * Optional bean. Together with mcpProxyServerService it gates proxy MCP registration, and it
     * lists the proxy tool definitions by server id.
     */
    @Autowired(required = false)
    private IMcpProxyToolService mcpProxyToolService;

    /**
     * Resolves a proxy server's connection details during registration; the resolved entity is
     * captured by each of that server's tool handlers.
     */
    @Autowired(required = false)
    private IMcpProxyServerService mcpProxyServerService;

    /**
     * Executes custom MCP tools at call time. The handler closures call it directly, and the
     * registration guard ensures it is present whenever such handlers exist.
     */
    @Autowired(required = false)
    private McpToolExecutorRegistry mcpToolExecutorRegistry;

    /**
     * Optional bean. When it is absent, MCP usage points are simply not recorded.
     */
    @Autowired(required = false)
    private IPointService pointService;

    /**
     * Checks the schemas of the registered tools after annotated registration; a failing check
     * only produces a warning.
     */
    @Autowired
    private SchemaValidatorService schemaValidatorService;

    /**
     * Optional bean. CodeMode is registered only when this bean exists and reports enabled.
     */
    @Autowired(required = false)
    private CodeModeConfig codeModeConfig;

    /**
     * Adds dynamic tools and may extend the category description map that is passed to it.
     */
    @Autowired
    private CopilotDynamicToolRegistrar dynamicToolRegistrar;

    /**
     * 注解式工具启动自检开关；默认开启。
     */
    @Value("${toolkit.tool.validate-on-startup:true}")
    private boolean validateOnStartup;

    /**
     * 应用就绪后校验 copilot 域的注解式工具；不通过抛 {@link IllegalStateException} 拒绝启动。
     * 关闭开关时仅告警。
     */
    @EventListener(ApplicationReadyEvent.class)
    public void validateAnnotatedTools() {
        // With the switch off the check is skipped entirely, and startup continues even if tools
        // are malformed.
        if (!validateOnStartup) {
            log.warn("[ToolRegistrar] 已跳过注解式工具启动自检（toolkit.tool.validate-on-startup=false）");
            return; // 跳过启动自检，仅打告警
        }
        // Each entry describes one problem; an empty list means every copilot-domain tool passed.
        List<String> problems = toolScanner.validate("copilot", CopilotToolContext.class);
        if (problems.isEmpty()) {
            log.info("[ToolRegistrar] 注解式工具自检通过（域 copilot）");
            return;
        }
        // The join separator matches the prefix used before the first item, so problems a and b
        // render as the block "\n  - a\n  - b".
        String detail = String.join("\n  - ", problems);
        log.error("[ToolRegistrar] 注解式工具自检未通过（{} 项）:\n  - {}", problems.size(), detail);
        // Throwing from the ready-event listener fails startup, so malformed tools stop the
        // service before any task can call them.
        throw new IllegalStateException("注解式工具自检未通过 " + problems.size() + " 项，详见上方日志:\n  - " + detail);
    }

    /**
     * Context of each task, keyed by task id. It is written as the last step of buildToolRegistry
     * and removed by removeTaskContext, and being a concurrent map it needs no extra locking.
     */
    private final ConcurrentHashMap<String, CopilotToolContext> taskContexts = new ConcurrentHashMap<>();

    /**
     * Generated MCP prompt per task id. It is stored only when at least one MCP tool registered,
     * so getMcpPrompt returns null when none was stored.
     */
    private final ConcurrentHashMap<String, String> mcpPrompts = new ConcurrentHashMap<>();

    public String getMcpPrompt(String taskId) {
        return mcpPrompts.get(taskId);
    }

    public Set<String> getPublishedPaths(String taskId) {
        // Reads the publishedPaths attribute from the task's stored context. This class only sets
        // that attribute when a caller passes it in taskAttributes.
        CopilotToolContext ctx = taskContexts.get(taskId);
        Object paths = ctx != null ? ctx.getAttribute("publishedPaths") : null;
        // A Set-valued attribute is returned as is. A missing context, a missing attribute or a
        // non-Set value yields an immutable empty set, never null.
        return paths instanceof Set ? (Set<String>) paths : Set.of();
    }

    public void removeTaskContext(String taskId) {
        // Drops both per-task entries; until this is called, a finished task's context and prompt
        // stay in memory.
        taskContexts.remove(taskId);
        mcpPrompts.remove(taskId);
    }

    /**
     * Builds and returns the task's registry, and stores ctx under the task id at the end,
     * replacing any earlier context for that id. The order matters: meta tools read the catalog
     * filled by the annotated and dynamic steps, and MCP tools skip names taken by anything
     * registered before them.
     */
    public ToolRegistry buildToolRegistry(String taskId, String workDir,
                                          Long orgId, Long operatorId, String userId,
                                          List<CopilotSkillInfo> loadedSkills,
                                          CopilotEmitContext emitter,
                                          List<String> mcpCategoryIds,
                                          List<String> mcpServerIds,
                                          List<String> connectorIds,
                                          Map<String, Object> taskAttributes) {

        // A new registry per call, so nothing registered here is shared between tasks.
        ToolRegistry registry = new ToolRegistry();
        CopilotToolContext ctx = new CopilotToolContext(taskId, workDir, orgId, operatorId, userId,
                emitter, loadedSkills);

        // 把任务级属性并入 ctx 属性袋（忽略空键与空值）
        if (taskAttributes != null) {
            // Copied before any tool is registered, so scanned and dynamic tools receiving ctx can
            // read these attributes. Null keys and null values are dropped rather than stored.
            taskAttributes.forEach((k, v) -> {
                if (k != null && v != null) {
                    ctx.setAttribute(k, v);
                }
            });
        }

        // 把用户给本任务挂载的连接器 ids 并入 ctx 属性袋
        if (connectorIds != null && !connectorIds.isEmpty()) {
            // Set after the task attributes, so it replaces any connectorIds key they carried; a
            // null or empty list leaves that earlier value in place.
            ctx.setAttribute("connectorIds", connectorIds);
        }

        // 注册 HITL 占位工具 — 实际执行由引擎拦截处理
        // 同时提供 ToolDefinition 给 LLM，使其知道这些工具的存在、参数含义与调用时机
        registry.register("ask_user", "向用户提问",
                          "向用户提问以澄清需求或获取信息",
                          hitlAskUserSchema(),
                          (args, cid) -> ToolCallResult.failure("HITL 工具应由引擎处理"));

        // These handlers only run if the engine does not intercept the call, and then they report
        // a failure instead of acting. The same holds for the other placeholder tools registered
        // below.
        registry.register("confirm_action", "请求用户确认敏感操作",
                          "请求用户确认敏感或高风险操作",
                          hitlConfirmActionSchema(),
                          (args, cid) -> ToolCallResult.failure("HITL 工具应由引擎处理"));

        // Scheduling is also a placeholder: the handler itself never creates a scheduled task.
        registry.register("add_scheduled_task", "添加定时任务",
                          "创建定时执行 AI 指令的定时任务（需用户在卡片上确认调度计划）",
                          hitlAddScheduledTaskSchema(),
                          (args, cid) -> ToolCallResult.failure("HITL 工具应由引擎处理"));
        // 打开页面待用户操作：用户在页面上完成操作后回报结果（仅有页面目录时注册）
        registerOpenInteractionPageTool(registry, taskId);
        // 页面导航：仅有页面目录时注册
        registerOpenPageTool(registry, taskId, ctx);

        // 计划控制工具（仅有计划时注入）
        if (planItemStore.hasPlan(taskId)) {
            // Checked once at build time, so a plan created later in the task does not add these
            // tools to this registry.
            registerPlanTools(registry, taskId);
        }

        // ── 注解工具 ──
        // 路由开启时只常驻 preload 分组，其余按需加载；关闭时全量常驻
        boolean routingOn = routingProperties.isRoutingEnabled();
        // When routing is off the preload set is unused, because the filter below accepts every
        // category.
        Set<String> preload = routingOn ? routingProperties.getPreloadCategories() : Set.of();
        try {
            // The category predicate decides which scanned tools start active. With routing on and
            // preload {a}, category a is active and category b is left for load_tools; with
            // routing off, every category is active.
            toolScanner.registerTo("copilot", registry, ctx, CopilotToolContext.class,
                    routingOn ? preload::contains : (category -> true));
            // 登记后自检：非法工具仍被加载但告警
            List<String> schemaFailures = schemaValidatorService.validateRegisteredTools(registry);
            // Invalid schemas only produce a warning; the tools remain registered and the build
            // continues.
            if (!schemaFailures.isEmpty()) {
                log.warn("[AgentTool] 本次任务存在 {} 个工具 Schema 非法: taskId={}",
                         schemaFailures.size(), taskId);
            }
        } catch (Exception e) {
            // Any failure from scanning or validation is logged and swallowed, so the task still
            // gets the placeholder, dynamic, meta and MCP tools.
            log.warn("[AgentTool] 注解式工具注册失败: taskId={}", taskId, e);
        }

        // 分组描述（可被动态工具注册补充）
        Map<String, String> categoryDescriptions = new LinkedHashMap<>(
                toolScanner.categoryDescriptions("copilot"));

        // ── 动态工具注册 ──
        if (dynamicToolRegistrar != null) {
            // Receives the mutable description map, so categories it adds appear in the snapshot
            // stored on ctx and in the load_tools description built afterwards.
            dynamicToolRegistrar.register(registry, ctx, categoryDescriptions, routingOn, preload);
        }
        // 分组描述快照（只读副本）存入 ctx 属性袋
        ctx.setAttribute("categoryDescriptions",
                Collections.unmodifiableMap(new LinkedHashMap<>(categoryDescriptions)));

        // ── 元工具（渐进披露），仅路由开启时注册 ──
        if (routingOn) {
            // Runs after annotated and dynamic registration, so the category list it builds
            // reflects everything cataloged up to this point.
            registerMetaTools(registry, categoryDescriptions);
        }

        // ── 委派子代理工具（独立 ReAct 上下文）──
        registry.register(
                ToolDefinition.builder()
                        .name("assign_to_subagent")
                        .displayName("委派子代理")
                        .description("将子任务委托给子代理执行（独立 ReAct 循环，看不到本会话历史）。"
                                + "子代理只能用沙箱读写与只读查询类工具，拿不到任何需要用户确认的写工具："
                                + "要落库、改定义、发布或归档，请自己逐个调用（每次都会弹确认卡），"
                                + "也可以先委派只读盘点（它能把现状查清楚），写的那一步回到这里执行。")
                        .parameters(schema(Map.of(
                                "task", Map.of("type", "string", "description", "子任务描述（只写沙箱与只读能完成的部分；需要用户确认的写操作留在本循环）"),
                                "subagentType", Map.of("type", "string", "description", "子代理类型: general / code_generator / document_generator / html_generator / data_analyst / code_executor")
                        ), List.of("task")))
                        .trust("external")
                        .build(),
                (args, cid) -> ToolCallResult.failure("子代理工具应由引擎处理"));

        // ── CodeMode：脚本编排（开关打开才注册）──
        registerCodeModeTool(registry);

        // ── MCP 工具注册（普通 MCP + 代理 MCP）──
        registerMcpTools(registry, taskId, orgId, operatorId, mcpCategoryIds, mcpServerIds);

        // 按 taskId 保存工具上下文
        taskContexts.put(taskId, ctx);

        // The preload column prints a fixed marker when routing is off, since every category is
        // then active.
        log.info("[AgentTool] 工具注册完成: taskId={}, routing={}, 目录={}, 激活={}, 预载={}",
                taskId, routingOn, registry.catalogCount(), registry.activeCount(),
                routingOn ? preload : "ALL（路由已关闭，全量激活）");

        return registry;
    }

    /**
     * 注册 MCP 工具（自定义 MCP + 代理 MCP），并生成 MCP 工具提示词。
     */
    private void registerMcpTools(ToolRegistry registry, String taskId, Long orgId, Long operatorId,
                                  List<String> mcpCategoryIds, List<String> mcpServerIds) {
        // Counts the tools from both sources; only a positive total produces a prompt.
        int registered = 0;
        // 注册成功的 [MCP] 工具记入此处，用于构建 mcpPrompt
        List<String> mcpLines = new ArrayList<>();

        // 自定义 MCP 工具注册 — 空名或重名的工具被跳过
        if (mcpToolService != null && mcpToolExecutorRegistry != null
                && mcpCategoryIds != null && !mcpCategoryIds.isEmpty()) {
            // One try covers the listing and the whole loop. An exception therefore stops the
            // remaining custom tools, while the ones already registered stay.
            try {
                List<McpToolEntity> tools = mcpToolService.listPublishedToolsByCategoryIds(mcpCategoryIds, orgId);
                for (McpToolEntity t : tools) {
                    // 以 toolCode 作为工具名，toolName 作为展示名
                    String name = t.getToolCode();
                    // Blank codes and names already in the registry are skipped, so a tool code
                    // that matches an earlier tool keeps the first registration.
                    if (name == null || name.isBlank() || registry.contains(name)) continue;

                    registry.register(
                            ToolDefinition.builder()
                                    .name(name)
                                    .displayName(t.getToolName())
                                    .description("[MCP]" + (t.getDescription() != null ? t.getDescription() : t.getToolName()))
                                    .parameters(parseInputSchema(t.getInputSchema()))
                                    // 外部工具标记为 external 信任级别
                                    .trust("external")
                                    .build(),
                            (args, callId) -> {
                                try {
                                    // The entity t is captured at registration, so every call runs
                                    // against the definition as it was loaded when the registry
                                    // was built.
                                    Object result = mcpToolExecutorRegistry.execute(t, args);
                                    // Points are recorded only after execute returns. A thrown
                                    // exception skips recording and becomes a failure result.
                                    recordMcpUsage(operatorId, t.getToolCode(), t.getToolName(),
                                            t.getConsumePoints(), taskId, orgId);
                                    return ToolCallResult.success(resultToJson(result));
                                } catch (Exception e) {
                                    log.warn("[AgentTool] MCP工具执行失败: tool={}, taskId={}", t.getToolCode(), taskId, e);
                                    // The exception message goes back to the model in the failure
                                    // text, so it can react instead of retrying blindly.
                                    return ToolCallResult.failure("MCP工具调用失败: " + e.getMessage());
                                }
                            });
                    registered++;
                    // Each entry becomes one bullet of the prompt. It uses the description, or the
                    // display name when the description is null, mirroring the tool description.
                    mcpLines.add("- " + name + "：" + (t.getDescription() != null ? t.getDescription() : t.getToolName()));
                }
            } catch (Exception e) {
                log.warn("[AgentTool] MCP自定义工具注册失败: taskId={}", taskId, e);
            }
        }

        // 代理 MCP 工具注册 — 通过 McpProxyClient 调用外部 MCP 服务器
        if (mcpProxyToolService != null && mcpProxyServerService != null
                && mcpServerIds != null && !mcpServerIds.isEmpty()) {
            // As in the custom branch, one try covers the listing and the loop, so a failure keeps
            // the proxy tools registered so far.
            try {
                List<McpProxyToolEntity> tools = mcpProxyToolService.listPublishedToolsByServerIds(mcpServerIds, orgId);
                // Reports selected server ids that returned no tools at all, before the loop
                // applies its own skips.
                logUnmatchedServers(taskId, mcpServerIds, tools);
                // Maps server id to its detail for this build only, so tools of the same server
                // share one successful lookup.
                Map<String, McpProxyServerEntity> serverCache = new HashMap<>();
                for (McpProxyToolEntity t : tools) {
                    // 以 toolCode 作为工具名，toolName 作为展示名
                    String name = t.getToolCode();
                    if (name == null || name.isBlank() || registry.contains(name)) continue;

                    // 每个服务器只查询一次，不可用的服务器缓存为 null 并跳过其工具
                    McpProxyServerEntity server = serverCache.computeIfAbsent(t.getServerId(), sid -> {
                        try {
                            // A lookup failure returns null. computeIfAbsent then stores no entry,
                            // and the current tool is skipped.
                            return mcpProxyServerService.getServerDetail(sid, orgId);
                        } catch (Exception e) {
                            log.warn("[AgentTool] 代理服务器不可用: serverId={}, reason={}", sid, e.getMessage());
                            return null;
                        }
                    });
                    // A tool whose server could not be resolved is not registered at all.
                    if (server == null) continue;

                    registry.register(
                            ToolDefinition.builder()
                                    .name(name)
                                    .displayName(t.getToolName())
                                    .description("[MCP]" + (t.getDescription() != null ? t.getDescription() : t.getToolName()))
                                    .parameters(parseInputSchema(t.getInputSchema()))
                                    .trust("external")
                                    .build(),
                            (args, callId) -> {
                                // The remote name falls back to the local tool code when no
                                // explicit remote name is set.
                                String remoteToolName = (t.getRemoteToolName() != null && !t.getRemoteToolName().isBlank())
                                        ? t.getRemoteToolName() : t.getToolCode();
                                // A new client is opened for each call and closed by
                                // try-with-resources, so no connection outlives a single tool
                                // call.
                                try (McpProxyClient client =
                                             new McpProxyClient(server.getProxyUrl(), server.getProxyHeaders(), server.getProxyType())) {
                                    // initialize 失败：SSE 直接抛出；其他类型仅告警并继续调用
                                    try {
                                        client.initialize();
                                    } catch (Exception ie) {
                                        // For SSE a failed handshake aborts the call and ends as a
                                        // failure result. Other proxy types log the failure and
                                        // still attempt callTool.
                                        if ("SSE".equalsIgnoreCase(server.getProxyType())) {
                                            throw new RuntimeException("SSE 连接初始化失败: " + ie.getMessage(), ie);
                                        }
                                        log.warn("[AgentTool] PROXY initialize 握手失败，继续尝试调用: {}", ie.getMessage());
                                    }
                                    Object result = client.callTool(remoteToolName, args);
                                    recordMcpUsage(operatorId, t.getToolCode(), t.getToolName(),
                                            t.getConsumePoints(), taskId, orgId);
                                    return ToolCallResult.success(resultToJson(result));
                                } catch (Exception e) {
                                    log.warn("[AgentTool] MCP代理工具执行失败: tool={}, taskId={}", t.getToolCode(), taskId, e);
                                    return ToolCallResult.failure("MCP代理工具调用失败: " + e.getMessage());
                                }
                            });
                    registered++;
                    mcpLines.add("- " + name + "：" + (t.getDescription() != null ? t.getDescription() : t.getToolName()));
                }
            } catch (Exception e) {
                log.warn("[AgentTool] MCP代理工具注册失败: taskId={}", taskId, e);
            }
        }

        // The prompt is stored only when something registered; with zero tools this call drops
        // any earlier prompt for the task. For a tool code weather described as "Query weather", its line
        // reads "- weather：Query weather".
        if (registered > 0) {
            log.info("[AgentTool] MCP工具已注册: taskId={}, count={}", taskId, registered);
            // 生成 MCP 工具能力提示，供注入系统提示词
            mcpPrompts.put(taskId, "## 用户为本任务启用的 MCP 工具\n"
                    + "以下第三方 MCP 工具已注册并可直接调用：\n"
                    + String.join("\n", mcpLines)
                    + "\n当用户询问你有哪些 MCP 工具/能力时，直接按上述清单回答；"
                    + "当用户需求与某个 MCP 工具能力匹配时，优先调用对应工具。");
        } else {
            mcpPrompts.remove(taskId);
        }
    }

    /**
     * 找出所选 {@code mcpServerIds} 中未注册任何工具的条目并记录告警。
     */
    private void logUnmatchedServers(String taskId, List<String> mcpServerIds, List<McpProxyToolEntity> tools) {
        // Guarded here as well, although the caller only passes non-empty lists.
        if (mcpServerIds == null || mcpServerIds.isEmpty()) return;
        // Collects the server ids actually present among the returned tools; null ids are ignored.
        Set<String> hitServerIds = tools.stream()
                .map(McpProxyToolEntity::getServerId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Selected ids are trimmed for the comparison but reported as given, and blank entries
        // never count as missed. For example, selecting [s1, " s2", s3] with tools from s1 and s2
        // reports only s3.
        List<String> missed = mcpServerIds.stream()
                .filter(id -> id != null && !id.isBlank() && !hitServerIds.contains(id.trim()))
                .collect(Collectors.toList());
        if (!missed.isEmpty()) {
            log.warn("[AgentTool] 以下 MCP 服务器未注册任何工具（不存在/未发布/不属于本组织）: taskId={}, serverIds={}",
                    taskId, missed);
        }
    }

    /**
     * 解析 MCP 工具 inputSchema JSON，为空或解析失败时降级为空 schema（不阻断注册）。
     */
    private Map<String, Object> parseInputSchema(String inputSchema) {
        // A null or blank schema becomes {type: object, properties: {}, required: []}, so the tool
        // still registers, with no parameters.
        if (inputSchema == null || inputSchema.isBlank()) return schema(Map.of(), List.of());
        try {
            // The parsed Hutool JSONObject is itself a Map and is used directly as the parameter
            // schema.
            return JSONUtil.parseObj(inputSchema);
        } catch (Exception e) {
            log.warn("[AgentTool] inputSchema 解析失败，使用空 schema: {}", e.getMessage());
            return schema(Map.of(), List.of());
        }
    }

    /**
     * 将 MCP 执行结果转为文本：null 为空串，字符串原样返回，其余序列化为 JSON（失败时取 toString）。
     */
    private String resultToJson(Object result) {
        if (result == null) {
            return "";
        }
        // Strings are returned unchanged, so plain-text tool output reaches the model as is.
        if (result instanceof String s) {
            return s;
        }
        // Hutool serializes a bare number or boolean as a bean ("{}"); its JSON text is the value.
        if (result instanceof Number || result instanceof Boolean) {
            return String.valueOf(result);
        }
        try {
            // Other objects are serialized to JSON; if serialization throws, the toString text is
            // returned, so serialization errors never reach the tool handler.
            return JSONUtil.toJsonStr(result);
        } catch (Exception e) {
            return String.valueOf(result);
        }
    }

    /**
     * 记录 MCP 工具调用积分（失败仅告警，不影响工具返回）。
     */
    private void recordMcpUsage(Long operatorId, String toolCode, String toolName,
                                 BigDecimal consumePoints,
                                 String taskId, Long orgId) {
        // A null consumePoints means there is nothing to charge, and a missing point service
        // disables recording entirely.
        if (pointService == null || consumePoints == null) return;
        try {
            // The operator id is passed as text, or as null when it is unknown.
            pointService.recordMcpToolUsage(
                    operatorId != null ? String.valueOf(operatorId) : null,
                    toolCode, toolName, consumePoints, taskId, orgId);
        } catch (Exception e) {
            // Failures are swallowed, so a tool call that succeeded still returns its success
            // result.
            log.warn("[AgentTool] MCP工具积分记录失败（不影响工具结果）: tool={}, error={}",
                    toolCode, e.getMessage());
        }
    }

    // ─── 页面导航 ─────────────────────────────────────────────────────────────

    /**
     * 注册 open_page 工具：把用户带到平台内的某个功能界面。
     * <p>
     * 仅在本任务的页面目录非空时注册；路径或标题须经
     * {@link CopilotPageNavSupport#resolve(List, String)} 在目录中命中才会发出导航事件。
     */
    private void registerOpenPageTool(ToolRegistry registry, String taskId, CopilotToolContext ctx) {
        // Checked when the registry is built, so a catalog added later in the task does not add
        // this tool.
        if (!CopilotPageNavSupport.hasCatalog(pageCatalogStore.get(taskId))) {
            return; // 无目录→不注册
        }

        registry.register("open_page", "打开功能界面",
                "导航用户到平台内的某个功能界面。当用户要求打开/跳转/带我去/切换到某个界面时调用。"
                        + "path 必须从系统提示词中的可跳转界面目录选取，禁止编造不存在的路径。",
                schema(Map.of(
                        "path", Map.of("type", "string",
                                "description", "目标界面路由路径（来自可跳转界面目录，如 /harness/skillManager/index），也可传目录中的界面标题或别名")
                ), List.of("path")),
                (args, cid) -> {
                    // str turns a missing path into an empty string, which the next check rejects.
                    String pathOrName = str(args.get("path"));
                    if (pathOrName.isBlank()) {
                        return ToolCallResult.failure("path 不能为空");
                    }
                    // The catalog is fetched again at call time, so resolution uses the store's
                    // current contents rather than its state at registration.
                    List<CopilotPageCatalogDto> catalog = pageCatalogStore.get(taskId);
                    // 路由白名单反查：LLM 给的路径/标题必须命中本任务目录
                    CopilotPageCatalogDto hit = CopilotPageNavSupport.resolve(catalog, pathOrName);
                    // An unresolved name returns a failure that tells the model to choose from the
                    // catalog, so nothing is emitted for an invented path.
                    if (hit == null) {
                        return ToolCallResult.failure("页面目录中不存在「" + pathOrName
                                + "」，请勿编造路径；请从系统提示词的界面目录中重新选取后重试，"
                                + "或直接告知用户未找到该界面");
                    }
                    // Without an emitter the navigation event is skipped, but the result still
                    // reports success.
                    if (ctx.getEmitter() != null) {
                        // Path, title and tab come from the matched catalog entry rather than the
                        // model's input, so a title or alias from the model becomes the entry's
                        // own path.
                        ctx.getEmitter().emitPageNavigate(hit.getPath(), hit.getTitle(), hit.getTab());
                    }
                    return ToolCallResult.success("已为用户打开「" + hit.getTitle() + "」界面（" + hit.getPath() + "）");
                });
    }

    /**
     * 注册 open_interaction_page 工具：把用户带到平台内的某个界面亲手完成操作
     * （填写表单 / 上传附件 / 审批 / 签到 / 签字等），并等待用户回报操作结果。
     * <p>
     * 与 open_page 的分工：open_page 只负责导航；本工具为 HITL 占位工具，由引擎挂起等待结果。
     * 仅在本任务的页面目录非空时注册。
     */
    private void registerOpenInteractionPageTool(ToolRegistry registry, String taskId) {
        // Same gating as open_page: no catalog at build time means the tool is not registered.
        if (!CopilotPageNavSupport.hasCatalog(pageCatalogStore.get(taskId))) {
            return; // 无目录→不注册
        }
        // Like the other placeholders, its handler only reports a failure if it is ever invoked
        // directly.
        registry.register("open_interaction_page", "打开页面待用户操作",
                "打开平台内的某个业务界面，让用户亲自在页面上完成操作（填写表单、上传附件、审批、签到、签字等），"
                        + "本工具会挂起等待用户回报操作结果后再继续。与 open_page 的分工：只需把用户带到某界面用 open_page；"
                        + "需要用户动手填/传/审批且你需要知道结果时必须用本工具。"
                        + "url 必须从系统提示词中的可跳转界面目录选取（路径、标题、别名均可），禁止编造；"
                        + "不要把参数拼进 url，业务参数一律放 params。",
                hitlOpenInteractionSchema(),
                (args, cid) -> ToolCallResult.failure("HITL 工具应由引擎处理"));
    }

    // ─── 渐进披露与代码编排 ───────────────────────────────────────────────────

    /**
     * 注册渐进披露元工具（list_tool_catalog / load_tools / unload_tools）。
     * @param categoryDescriptions 分组描述，用于生成 load_tools 的 category 参数描述
     */
    private void registerMetaTools(ToolRegistry registry, Map<String, String> categoryDescriptions) {
        // All three meta tools are placeholders; listing, loading and unloading are carried out
        // outside this handler.
        registry.register("list_tool_catalog", "浏览工具目录",
                "查看当前任务可用但尚未加载的工具目录（按领域分组，含工具名与一句话说明）。"
                        + "当你需要某个能力但当前工具列表里没有时，先调用本工具找到目标分组，再用 load_tools 加载。"
                        + "禁止编造未加载的工具名。",
                schema(Map.of(
                        "keyword", Map.of("type", "string", "description", "按关键词过滤工具名/描述（可选，目录较大时建议使用）"),
                        "purpose", ToolPurpose.SCHEMA_PROPERTY
                ), List.of("purpose")),
                (args, cid) -> ToolCallResult.failure("元工具应由引擎处理"));

        // category 参数只列出注册表目录中已有的分组（按名称排序）
        Map<String, String> visibleCategories = new LinkedHashMap<>();
        // TreeSet sorts the category names, so {b, a} are listed as a, then b. A category without
        // a description maps to null.
        for (String category : new TreeSet<>(registry.catalogByCategory().keySet())) {
            visibleCategories.put(category, categoryDescriptions.get(category));
        }
        // The text lists only the categories cataloged at this point, which is why this method
        // must run after annotated and dynamic registration.
        String categoryDesc = ToolRoutingSupport.categoryParamDescription(visibleCategories);
        registry.register("load_tools", "加载工具",
                "加载指定工具或整个工具分组，加载后这些工具立即可调用。"
                        + "参数二选一：category 加载整组（取下方列出的分组名），names 加载指定工具列表。",
                schema(Map.of(
                        "category", Map.of("type", "string", "description", categoryDesc),
                        "names", Map.of("type", "array", "items", Map.of("type", "string"),
                                "description", "要加载的工具名列表（来自 list_tool_catalog）"),
                        "purpose", ToolPurpose.SCHEMA_PROPERTY
                ), List.of("purpose")),
                (args, cid) -> ToolCallResult.failure("元工具应由引擎处理"));

        // Both names and purpose are required here, whereas load_tools requires only purpose and
        // takes either category or names.
        registry.register("unload_tools", "释放工具",
                "释放已加载的工具，归还上下文空间（常驻工具不可释放）。任务切换到无关领域时调用。",
                schema(Map.of(
                        "names", Map.of("type", "array", "items", Map.of("type", "string"),
                                "description", "要释放的工具名列表"),
                        "purpose", ToolPurpose.SCHEMA_PROPERTY
                ), List.of("names", "purpose")),
                (args, cid) -> ToolCallResult.failure("元工具应由引擎处理"));
    }

    // ─── CodeMode：代码编排 ───────────────────────────────────────────────────

    /** 注册 CodeMode 工具（仅在配置存在且开启时注册）；描述中的上限取自配置。 */
    private void registerCodeModeTool(ToolRegistry registry) {
        // A missing config bean counts the same as a disabled one.
        if (codeModeConfig == null || !codeModeConfig.isEnabled()) {
            return;
        }
        // Both ceilings are read once and written into the description text, so they stay fixed
        // for the lifetime of this registry.
        final int timeoutCeiling = codeModeConfig.timeoutSeconds(0);
        final int callCeiling = codeModeConfig.maxToolCalls(0);
        registry.register(ToolDefinition.builder()
                        .name("codemode")
                        .displayName("脚本编排工具调用")
                        .description("用一段 JavaScript 把多个工具调用编排成一次执行：循环、条件、并发聚合、跨多次调用汇总统计都写在脚本里，"
                                + "只占一轮对话。适合「同一批步骤要重复很多次」或「拿到 A 的结果才能决定调 B」这类链；"
                                + "中间结果只留在脚本内，只有 return 的值回到会话。"
                                + "❗ 简单任务禁止使用：一次工具调用就能完成的事，直接调那个工具，写脚本只会更慢更难排查。"
                                + "脚本内只能这样调工具：await tools.<工具名>({参数对象})，"
                                + "或 await tools.invoke('<工具名>', {参数对象})；可用工具名用 tools.list() 取（也可以 Object.keys(tools)）。"
                                + "每次调用返回 {success, output}：工具体失败、以及名字不在可调用名单里，都不抛异常，"
                                + "而是 success=false 且 output 写明原因 —— 判分请用 r.success 分支，包一层 try/catch 捕不到这两种失败。"
                                + "脚本里没有任何其它能力：没有文件与网络、没有 Java.type、没有 require/import、读不到环境变量 —— "
                                + "一切外部效果必须经过 tools 上的工具调用，并同样受权限与确认约束。"
                                + "必须是可直接执行的 JS 源码（不是 TypeScript，不能有 import/export），结果一定要用 return 返回，否则本次执行拿不到任何内容。"
                                + "上限：墙钟 " + timeoutCeiling + " 秒、内部工具调用 "
                                + callCeiling + " 次；参数只能收紧不能放大，超限即终止。"
                                + "脚本失败（语法错误 / 超时 / 超限）时，请改用普通工具调用完成剩余步骤，不要原样重跑同一段脚本。")
                        .parameters(schema(Map.of(
                                "script", Map.of("type", "string", "description", "JS 脚本文本，顶层可直接 await；结果必须用 return 返回"),
                                "timeoutSeconds", Map.of("type", "integer", "description",
                                        "本次执行超时秒数，可选；缺省与上限均为 " + timeoutCeiling),
                                "maxToolCalls", Map.of("type", "integer", "description",
                                        "脚本内工具调用次数上限，可选；缺省与上限均为 " + callCeiling),
                                "purpose", ToolPurpose.SCHEMA_PROPERTY), List.of("script", "purpose")))
                        .trust("external")
                        .build(),
                (args, cid) -> ToolCallResult.failure("CodeMode 脚本应由引擎处理"));
        log.info("[AgentTool] CodeMode 元工具已注册: 超时上限={}s, 内部工具调用上限={} 次",
                timeoutCeiling, callCeiling);
    }

    // ─── 计划控制工具 ─────────────────────────────────────────────────────────

    private void registerPlanTools(ToolRegistry registry, String taskId) {
        // A local copy captured by every handler below; all four tools act only on this task's
        // plan.
        String tid = taskId;

        registry.register("get_plan", "查看执行计划", "获取当前执行计划及各步骤状态",
                schema(Map.of(), List.of()),
                (args, cid) -> {
                    // An empty plan yields a success message rather than a failure.
                    List<CopilotPlanItemDto> items = planItemStore.get(tid);
                    if (items.isEmpty()) {
                        return ToolCallResult.success("当前没有执行计划");
                    }
                    StringBuilder sb = new StringBuilder("当前执行计划：\n");
                    // Each item renders as "- [status] title", for example "- [pending] Collect
                    // data".
                    for (CopilotPlanItemDto item : items) {
                        sb.append("- [").append(item.getStatus()).append("] ")
                          .append(item.getTitle()).append("\n");
                    }
                    return ToolCallResult.success(sb.toString());
                });

        registry.register("update_plan_item", "更新计划项状态", "更新计划项状态",
                schema(Map.of(
                        "itemId", Map.of("type", "string", "description", "计划项 ID"),
                        "status", Map.of("type", "string", "description", "新状态: in_progress / completed / failed"),
                        "title", Map.of("type", "string", "description", "更新后的标题（可选）")
                ), List.of("itemId", "status")),
                (args, cid) -> {
                    String itemId = str(args.get("itemId"));
                    String status = str(args.get("status"));
                    // An absent title passes null to the store. A title key that is present but
                    // null becomes an empty string via str.
                    String title = args.containsKey("title") ? str(args.get("title")) : null;
                    // A false return from the store is reported to the model as an unknown item
                    // id.
                    if (!planItemStore.update(tid, itemId, status, title)) {
                        // 把当前计划的有效 itemId 列给 LLM，便于自我纠正
                        List<CopilotPlanItemDto> current = planItemStore.get(tid);
                        StringBuilder valid = new StringBuilder();
                        for (CopilotPlanItemDto item : current) {
                            // A separator is added only between entries, so items p1 pending and
                            // p2 completed give "p1(pending)、p2(completed)".
                            if (valid.length() > 0) {
                                valid.append("、");
                            }
                            valid.append(item.getId()).append("(").append(item.getStatus()).append(")");
                        }
                        // An empty list means the task currently has no plan, and the message says
                        // so instead of listing ids.
                        return ToolCallResult.failure("计划项不存在: " + itemId
                                + (valid.length() == 0
                                   ? "；当前任务没有执行计划，无需更新计划项"
                                   : "；当前有效itemId：" + valid)
                                + "。请从上述列表重新选取，不要构造 itemId。");
                    }
                    // The title is read after the update, so a title changed by this call is
                    // reported; it falls back to the id when no item matches.
                    String itemTitle = planItemStore.get(tid).stream()
                            .filter(i -> i.getId().equals(itemId))
                            .map(CopilotPlanItemDto::getTitle).findFirst().orElse(itemId);
                    String s;
                    // status is never null here, because str maps null to an empty string. Values
                    // other than the three known ones are echoed unchanged.
                    switch (status) {
                        case "in_progress": s = "进行中"; break;
                        case "completed": s = "已完成"; break;
                        case "failed": s = "失败"; break;
                        default: s = status; break;
                    }
                    final String statusLabel = s;
                    return ToolCallResult.success("计划项 \"" + itemTitle + "\" 状态已更新为: " + statusLabel);
                });

        registry.register("add_plan_item", "添加计划项", "添加新的计划项",
                schema(Map.of(
                        "title", Map.of("type", "string", "description", "步骤标题"),
                        "description", Map.of("type", "string", "description", "步骤描述（可选）")
                ), List.of("title")),
                (args, cid) -> {
                    CopilotPlanItemDto item = new CopilotPlanItemDto();
                    // The id is "plan-", the current milliseconds, "-", then the first six
                    // characters of a dash-free UUID. The random part keeps apart items added in
                    // the same millisecond.
                    item.setId("plan-" + System.currentTimeMillis() + "-" + IdUtil.fastSimpleUUID().substring(0, 6));
                    item.setTitle(str(args.get("title")));
                    item.setDescription(args.containsKey("description") ? str(args.get("description")) : null);
                    // New items always start as pending, whatever the arguments contain.
                    item.setStatus("pending");
                    planItemStore.add(tid, item);
                    return ToolCallResult.success("计划项已添加: " + item.getTitle());
                });

        registry.register("remove_plan_item", "移除计划项", "移除计划项",
                schema(Map.of(
                        "itemId", Map.of("type", "string", "description", "计划项 ID")
                ), List.of("itemId")),
                (args, cid) -> {
                    String itemId = str(args.get("itemId"));
                    // The title is looked up before removal, because the item is gone afterwards;
                    // an unknown id is echoed back in its place.
                    String itemTitle = planItemStore.get(tid).stream()
                            .filter(i -> i.getId().equals(itemId))
                            .map(CopilotPlanItemDto::getTitle).findFirst().orElse(itemId);
                    planItemStore.remove(tid, itemId);
                    return ToolCallResult.success("计划项 \"" + itemTitle + "\" 已移除");
                });
    }

    // ─── HITL 占位工具 Schema ─────────────────────────────────────────────────

    /**
     * ask_user 工具的 JSON Schema — 选项为 label/value 对象数组。
     * <p>
     * label 是卡片上显示的文本（必填），value 为选项值（留空时按 label 处理）。
     */
    private Map<String, Object> hitlAskUserSchema() {
        // Each question requires only its text. Options are label/value objects where only label
        // is required, and multi_select is optional.
        return schema(Map.of(
                "questions", Map.of(
                        "type", "array",
                        "items", Map.of(
                                "type", "object",
                                "properties", Map.of(
                                        "question", Map.of("type", "string", "description", "问题文本"),
                                        "options", Map.of(
                                                "type", "array",
                                                "items", Map.of(
                                                        "type", "object",
                                                        "properties", Map.of(
                                                                "label", Map.of("type", "string",
                                                                        "description", "选项文本，卡片上显示的就是它，必须是非空字符串"),
                                                                "value", Map.of("type", "string",
                                                                        "description", "选项值，必须是非空字符串；留空时按 label 处理")
                                                        ),
                                                        "required", List.of("label")
                                                )
                                        ),
                                        "multi_select", Map.of("type", "boolean", "description", "是否多选")
                                ),
                                "required", List.of("question")
                        ),
                        "description", "问题列表"
                )
        ), List.of("questions"));
    }

    private Map<String, Object> hitlConfirmActionSchema() {
        // Only action is required. riskLevel is free text whose expected values appear in its
        // description, not as an enum.
        return schema(Map.of(
                "action", Map.of("type", "string", "description", "要执行的操作描述"),
                "details", Map.of("type", "string", "description", "操作详情（工具名、参数等）"),
                "riskLevel", Map.of("type", "string", "description", "风险等级: low/medium/high")
        ), List.of("action"));
    }

    /**
     * add_scheduled_task 工具的 JSON Schema — 调度计划需用户在卡片上确认。
     */
    private Map<String, Object> hitlAddScheduledTaskSchema() {
        // schedule_type is the only property constrained by an enum. expression is optional and
        // read according to the type: a cron string such as "0 9 * * *", an interval such as 3600
        // seconds, or a once timestamp.
        return schema(Map.of(
                "name", Map.of("type", "string", "description", "任务名称（简短中文，如「每日整理日报」）"),
                "description", Map.of("type", "string", "description", "任务用途说明（可选）"),
                "input", Map.of("type", "string", "description", "到点交给 Agent 执行的完整指令（独立可执行，不要只写「提醒我」这类缺少上下文的短句）"),
                "schedule_type", Map.of("type", "string", "enum", List.of("cron", "interval", "once"),
                        "description", "调度类型：cron 按表达式重复 / interval 固定间隔秒数 / once 只执行一次"),
                "expression", Map.of("type", "string", "description",
                        "调度内容：cron 传 5 或 6 字段表达式（如 0 9 * * * 每天9点）；interval 传秒数（如 3600）；once 传 yyyy-MM-dd HH:mm:ss（留空则稍后立即执行）")
        ), List.of("name", "input", "schedule_type"));
    }

    /**
     * open_interaction_page 工具的 JSON Schema：url 为目标界面，params 为业务参数，hint 为给用户的操作提示。
     */
    private Map<String, Object> hitlOpenInteractionSchema() {
        // Only url is required, and params is an open object with no declared properties.
        return schema(Map.of(
                "url", Map.of("type", "string", "description", "目标业务界面（取自可跳转界面目录：路径 / 标题 / 别名均可），后端会校验并自动补 embed=1"),
                "params", Map.of("type", "object", "description", "传给页面的业务参数（如记录 id），会并入页面 query；无参数可不传"),
                "hint", Map.of("type", "string", "description", "给用户的操作提示：一句话说清到页面后要做什么、涉及哪些字段，不要省略")
        ), List.of("url"));
    }

    /**
     * 构建 object 类型的 JSON Schema（LinkedHashMap 保序）。
     */
    private Map<String, Object> schema(Map<String, Object> properties, List<String> required) {
        // The LinkedHashMap keeps type, properties and required in that order. Each properties map
        // comes from Map.of, whose iteration order is unspecified.
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", required);
        return schema;
    }

    private static String str(Object o) {
        // Maps null to an empty string, so handlers can call isBlank or switch on the value
        // without null checks; other values use their String.valueOf text.
        return o != null ? String.valueOf(o) : "";
    }
}
