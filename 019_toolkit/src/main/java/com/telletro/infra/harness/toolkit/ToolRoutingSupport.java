/*
 * Dispatches the three model-callable meta tools against a ToolRegistry and renders the text they
 * return. list_tool_catalog formats the registry's inactive grouped tools by category, load_tools
 * activates by category and/or by names, and unload_tools deactivates named tools. Every branch
 * reports back through ToolCallResult, so the model sees the outcome as ordinary tool output. All
 * methods are static and keep no state, so the registry passed in holds everything that changes.
 */
package com.telletro.infra.harness.toolkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * 工具分组路由支持（渐进式工具暴露的纯函数核心）。
 *
 * <p>提供元工具识别、元工具调度与目录格式化。</p>
 *
 * <p>三个元工具（list_tool_catalog / load_tools / unload_tools）是 LLM 可直接调用的
 * 渐进激活入口；{@code load_tools} 支持按 {@code category}（分组）整组加载。</p>
 */
@Slf4j
public final class ToolRoutingSupport {

    /** 列出工具目录的元工具名。 */
    public static final String META_LIST_TOOL_CATALOG = "list_tool_catalog";
    /** 加载（激活）工具的元工具名。 */
    public static final String META_LOAD_TOOLS = "load_tools";
    /** 释放（停用）工具的元工具名。 */
    public static final String META_UNLOAD_TOOLS = "unload_tools";

    /** 三个元工具名集合，用于 {@link #isMetaTool(String)} 判定。 */
    public static final Set<String> META_TOOLS =
            Set.of(META_LIST_TOOL_CATALOG, META_LOAD_TOOLS, META_UNLOAD_TOOLS);

    /**
     * Serves both as the opening text and as the length mark that tells categoryParamDescription
     * whether any group has been written yet.
     */
    private static final String CATEGORY_DESC_PREFIX = "工具分组名：";

    private ToolRoutingSupport() {
        // 纯函数工具类，禁止实例化
    }

    /** 是否为元工具名（list_tool_catalog / load_tools / unload_tools）。 */
    public static boolean isMetaTool(String toolName) {
        return META_TOOLS.contains(toolName);
    }

    /**
     * 在 {@link ToolRegistry} 上执行元工具（list_tool_catalog / load_tools / unload_tools）。
     *
     * <p>{@code load_tools} 同时支持两种参数：</p>
     * <ul>
     *   <li>{@code names}：按工具名逐个激活；</li>
     *   <li>{@code category}：按分组名整组激活。</li>
     * </ul>
     *
     * @param registry     工具注册表
     * @param toolName     元工具名
     * @param args         元工具入参
     * @param descriptions 分组名 → 描述映射，用于目录列举（可 null）
     * @return 执行结果
     */
    public static ToolCallResult executeMetaTool(ToolRegistry registry, String toolName,
                                                 Map<String, Object> args, Map<String, String> descriptions) {
        if (META_LIST_TOOL_CATALOG.equals(toolName)) {
            // A missing keyword becomes an empty string, which formatToolCatalog treats as no
            // filter.
            return ToolCallResult.success(formatToolCatalog(registry, str(args.get("keyword")), descriptions));
        }
        if (META_LOAD_TOOLS.equals(toolName)) {
            List<String> loaded = new ArrayList<>();
            // 按分组整组激活
            String category = str(args.get("category"));
            // Category and names may be combined, and results from both are appended to the same
            // list.
            if (!category.isBlank()) {
                loaded.addAll(registry.activateByCategory(category));
            }
            // 按工具名激活
            Object namesObj = args.get("names");
            if (namesObj instanceof List<?> namesList) {
                // Elements are converted with String.valueOf, so non-string entries such as
                // numbers are looked up by their text form.
                List<String> names = namesList.stream().map(String::valueOf).toList();
                loaded.addAll(registry.activate(names));
            }
            // Failure also covers names that exist but were already active, since activate reports
            // only newly activated tools.
            if (loaded.isEmpty()) {
                return ToolCallResult.failure("未找到匹配的工具。请先调用 list_tool_catalog 确认可用的分组（category）或工具名（names）。");
            }
            log.info("[ToolRouting] 元工具激活工具: category={}, loaded={}", category, loaded);
            return ToolCallResult.success("已加载 " + loaded.size() + " 个工具：" + String.join(", ", loaded)
                    + "。现在可以直接调用这些工具。");
        }
        if (META_UNLOAD_TOOLS.equals(toolName)) {
            Object namesObj = args.get("names");
            // Unlike load_tools, unload only accepts names; a missing, non-list or empty value is
            // rejected before touching the registry.
            if (!(namesObj instanceof List<?> namesList) || namesList.isEmpty()) {
                return ToolCallResult.failure("names 不能为空，请提供要释放的工具名列表");
            }
            List<String> names = namesList.stream().map(String::valueOf).toList();
            List<String> unloaded = registry.deactivate(names);
            if (unloaded.isEmpty()) {
                // Reported as success rather than failure, and unknown, inactive and uncategorised
                // names all land here.
                return ToolCallResult.success("没有可释放的工具（不存在、未激活或为常驻工具）");
            }
            return ToolCallResult.success("已释放 " + unloaded.size() + " 个工具：" + String.join(", ", unloaded));
        }
        return ToolCallResult.failure("未知元工具: " + toolName);
    }

    /**
     * 把分组名 → 描述映射渲染为 load_tools 的 category 参数说明。
     * <p>{@code descriptions} 为空时仅返回前缀。
     */
    public static String categoryParamDescription(Map<String, String> descriptions) {
        StringBuilder sb = new StringBuilder(CATEGORY_DESC_PREFIX);
        // Groups are sorted by key so the text is stable regardless of map order.
        descriptions.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    // A length above the prefix means an entry is already written, so the
                    // separator goes only between entries. For example, {db=null, web=search}
                    // renders the prefix followed by db；web（search）.
                    if (sb.length() > CATEGORY_DESC_PREFIX.length()) {
                        sb.append("；");
                    }
                    sb.append(e.getKey());
                    if (e.getValue() != null && !e.getValue().isBlank()) {
                        sb.append("（").append(e.getValue()).append("）");
                    }
                });
        return sb.toString();
    }

    /**
     * 把按分组的工具目录格式化为 LLM 易读的文本（已激活的工具不列出）。
     *
     * @param registry     工具注册表
     * @param keyword      关键词过滤（可空）
     * @param descriptions 分组名 → 描述（可 null）
     * @return 格式化后的目录文本
     */
    public static String formatToolCatalog(ToolRegistry registry, String keyword, Map<String, String> descriptions) {
        Map<String, List<ToolDefinition>> grouped = registry.catalogByCategory();
        StringBuilder sb = new StringBuilder();
        int total = 0;
        // Sorting the keys fixes the order that catalogByCategory leaves to hash iteration.
        for (var e : grouped.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            // 只展示未激活的工具（已激活的无需加载）
            List<ToolDefinition> tools = e.getValue().stream()
                    .filter(t -> !registry.isActive(t.getName()))
                    .filter(t -> keyword == null || keyword.isBlank()
                            || t.getName().contains(keyword)
                            || (t.getDescription() != null && t.getDescription().contains(keyword)))
                    .toList();
            // Groups with no remaining inactive match are omitted entirely, header included.
            if (tools.isEmpty()) continue;
            sb.append("## ").append(e.getKey());
            String categoryDesc = descriptions != null ? descriptions.get(e.getKey()) : null;
            if (categoryDesc != null) sb.append(" — ").append(categoryDesc);
            sb.append("（").append(tools.size()).append(" 个）\n");
            for (ToolDefinition t : tools) {
                sb.append("- ").append(t.getName()).append("：").append(firstLine(t.getDescription(), 60)).append("\n");
                total++;
            }
            sb.append("\n");
        }
        // total counts listed tools across all groups, and zero yields a fixed message instead of
        // an empty string.
        if (total == 0) {
            return "没有可加载的工具（所有分组均已激活，或关键词无匹配）。";
        }
        sb.append("使用 load_tools(category=\"分组名\") 加载整组，或 load_tools(names=[...]) 加载指定工具。");
        return sb.toString();
    }

    /** 取描述首行并截断，保证目录文本紧凑可读。 */
    private static String firstLine(String description, int maxLen) {
        if (description == null) return "-";
        String line = description.split("\n")[0].trim();
        // Longer lines keep the first maxLen characters plus an ellipsis, so a 75-character line
        // becomes 60 characters followed by "...".
        return line.length() > maxLen ? line.substring(0, maxLen) + "..." : line;
    }

    private static String str(Object o) {
        // Null becomes an empty string so callers can call isBlank without a null check.
        return o != null ? String.valueOf(o) : "";
    }
}
