/*
 * Keeps every registered tool in a name-keyed catalog plus a separate set of currently active
 * names, so a tool can be known but hidden from the model until its group is loaded. Registration
 * always writes the catalog, and it adds to the active set either on request or when the
 * definition has no category. After that, activate, activateByCategory and deactivate only move
 * names in and out of the active set and never touch the catalog. Both structures are concurrent
 * collections, and the listing methods derive their output by filtering the catalog against the
 * active set. An opaque per-session context object rides along for callers.
 */
package com.telletro.infra.harness.toolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 工具注册表
 *
 * 维护完整的工具目录（catalog）与当前会话激活集（active）。
 * 分组式渐进激活：同一分类（category）的工具整组加载/卸载。
 * 内置能力（无 category）始终激活。
 *
 * 另持有可选的会话执行上下文 context。
 *
 * 线程安全。
 */
@Slf4j
public class ToolRegistry {

    /** 完整工具目录：name -> entry */
    private final Map<String, ToolEntry> catalog = new ConcurrentHashMap<>();
    /** 当前会话激活集（工具名） */
    private final Set<String> active = ConcurrentHashMap.newKeySet();

    /**
     * 可选的会话执行上下文。
     */
    private volatile Object context;

    /** 设置当前会话的执行上下文。 */
    public void setContext(Object context) {
        // The field is volatile, so a context set by one thread is seen by others without extra
        // locking; the registry never reads it itself.
        this.context = context;
    }

    /** 获取当前会话的执行上下文（未设置则为 null）。 */
    public Object getContext() {
        return context;
    }

    /** 注册工具：加入 catalog 并加入激活集 */
    public void register(ToolDefinition definition, ToolHandler handler) {
        // Always activates, although the three-argument overload would activate an uncategorised
        // tool anyway.
        register(definition, handler, true);
    }

    /**
     * 快捷注册：无分类、无展示名，默认加入激活集。
     * 入参按 (name, description, 参数 schema map, handler) 的顺序，JSON schema 以 Map 表示。
     */
    public void register(String name, String description, Map<String, Object> parameters, ToolHandler handler) {
        register(name, null, description, parameters, handler);
    }

    /** 快捷注册：无分类、默认加入激活集。 */
    public void register(String name, String displayName, String description, Map<String, Object> parameters, ToolHandler handler) {
        // No category is set on this builder, so the later register call places the tool
        // permanently in the active set.
        ToolDefinition definition = ToolDefinition.builder()
                .name(name)
                .displayName(displayName)
                .description(description)
                .parameters(parameters)
                .build();
        register(definition, handler, true);
    }

    public void register(ToolDefinition definition, ToolHandler handler, boolean activate) {
        // Registering a name again replaces the catalog entry, but an existing active mark is kept
        // even if the new call passes activate=false.
        catalog.put(definition.getName(), new ToolEntry(definition, handler));
        // 无分类（内置能力）始终激活
        if (activate || definition.getCategory() == null) {
            active.add(definition.getName());
        }
        log.debug("注册工具: {}（分组={}, 激活={}）", definition.getName(), definition.getCategory(), active.contains(definition.getName()));
    }

    /** 获取工具条目（定义 + 处理器）。 */
    public ToolEntry get(String name) {
        return catalog.get(name);
    }

    /** 获取工具定义。找不到返回 null。 */
    public ToolDefinition definitionOf(String name) {
        ToolEntry entry = catalog.get(name);
        return entry == null ? null : entry.definition();
    }

    /** 工具是否在注册表中（含未激活的分组工具）。 */
    public boolean contains(String name) {
        return catalog.containsKey(name);
    }

    /** 工具是否已激活（可被模型调用）。 */
    public boolean isActive(String name) {
        return active.contains(name);
    }

    /** 工具是否“存在但未激活”。 */
    public boolean existsInactive(String name) {
        return catalog.containsKey(name) && !active.contains(name);
    }

    /** 工具是否需要 HITL 审批。 */
    public boolean isHitl(String name) {
        // The null guard matters because ConcurrentHashMap rejects null keys and would throw on
        // get(null).
        ToolEntry entry = name != null ? catalog.get(name) : null;
        return entry != null && entry.handler() != null && entry.handler().isHitl();
    }

    /** 工具 HITL 风险等级。找不到返回 medium。 */
    public String hitlRiskLevel(String name) {
        ToolEntry entry = name != null ? catalog.get(name) : null;
        // Unknown names and entries without a handler fall back to "medium" rather than null.
        return entry != null && entry.handler() != null ? entry.handler().hitlRiskLevel() : "medium";
    }

    /** 工具是否可被打断。找不到返回 false。 */
    public boolean isInterruptible(String name) {
        ToolEntry entry = name != null ? catalog.get(name) : null;
        return entry != null && entry.handler() != null && entry.handler().isInterruptible();
    }

    /** 工具定义是否标记为外部结果（externalResult）。找不到返回 false。 */
    public boolean isExternalResult(String name) {
        ToolEntry entry = name != null ? catalog.get(name) : null;
        return entry != null && entry.definition() != null && entry.definition().isExternalResult();
    }

    /** 工具信任等级。找不到返回 internal。 */
    public String trustOf(String name) {
        ToolEntry entry = name != null ? catalog.get(name) : null;
        return entry != null && entry.definition() != null ? entry.definition().getTrust() : "internal";
    }

    /** 工具执行所需权限声明。找不到返回空列表。 */
    public java.util.List<String> permissionsOf(String name) {
        ToolEntry entry = name != null ? catalog.get(name) : null;
        return entry != null && entry.definition() != null ? entry.definition().getPermissions() : java.util.List.of();
    }

    /** 工具是否可并发安全执行（{@code parallelSafe=true}）。找不到返回 false。 */
    public boolean isParallelSafe(String name) {
        ToolEntry entry = name != null ? catalog.get(name) : null;
        return entry != null && entry.definition() != null && entry.definition().isParallelSafe();
    }

    /**
     * 激活一组工具（被 load_tools 调用）。
     * @return 新激活的工具名
     */
    public List<String> activate(Collection<String> toolNames) {
        List<String> loaded = new ArrayList<>();
        if (toolNames == null) return loaded;
        for (String name : toolNames) {
            // Set.add returns false for names already active, so only newly activated names are
            // reported. For example, ["a","b","x"] with a already active and x unregistered yields
            // ["b"].
            if (name != null && catalog.containsKey(name) && active.add(name)) {
                loaded.add(name);
            }
        }
        return loaded;
    }

    /**
     * 按分组激活工具（被 load_tools 调用）。
     * 属于该 category 的工具整组加入激活集。
     * @param category 工具分组名
     * @return 新激活的工具名
     */
    public List<String> activateByCategory(String category) {
        // Null or blank categories return an immutable empty list, while the other path returns a
        // mutable one.
        if (category == null || category.isBlank()) return List.of();
        List<String> loaded = new ArrayList<>();
        for (ToolEntry entry : catalog.values()) {
            // Walks the whole catalog, so the cost grows with catalog size. An empty result means
            // the category is unknown or all its tools were already active.
            if (category.equals(entry.definition().getCategory()) && active.add(entry.definition().getName())) {
                loaded.add(entry.definition().getName());
            }
        }
        return loaded;
    }

    /**
     * 停用一组工具（被 unload_tools 调用）。
     * @return 被停用的工具名
     */
    public List<String> deactivate(Collection<String> toolNames) {
        List<String> unloaded = new ArrayList<>();
        if (toolNames == null) return unloaded;
        for (String name : toolNames) {
            // 只允许停用分组内工具（无 category 的内置能力不可停用）
            ToolEntry entry = (name != null) ? catalog.get(name) : null;
            // The category check keeps uncategorised tools permanently active, and remove
            // returning false drops names that were not active.
            if (entry != null && entry.definition().getCategory() != null && active.remove(name)) {
                unloaded.add(name);
            }
        }
        return unloaded;
    }

    /** 完整目录中的全部工具定义。 */
    public List<ToolDefinition> listDefinitions() {
        // Order follows ConcurrentHashMap iteration, which is not registration order.
        return catalog.values().stream().map(ToolEntry::definition).toList();
    }

    /** 当前激活集中的工具定义。 */
    public List<ToolDefinition> listActiveDefinitions() {
        return catalog.values().stream()
                .filter(e -> active.contains(e.definition().getName()))
                .map(ToolEntry::definition)
                .toList();
    }

    /**
     * 按分组构建工具目录（category -> 定义列表），仅含有分组的工具。
     */
    public Map<String, List<ToolDefinition>> catalogByCategory() {
        // LinkedHashMap keeps groups in the order first met while iterating the catalog, so
        // callers needing a stable order sort the keys themselves.
        Map<String, List<ToolDefinition>> grouped = new LinkedHashMap<>();
        for (ToolEntry entry : catalog.values()) {
            String cat = entry.definition().getCategory();
            if (cat == null) continue;
            grouped.computeIfAbsent(cat, k -> new ArrayList<>()).add(entry.definition());
        }
        return grouped;
    }

    /** 激活集中工具的 OpenAI 格式定义。 */
    public List<Map<String, Object>> toOpenAiTools() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ToolEntry entry : catalog.values()) {
            // Only active tools are exposed, so inactive grouped tools stay invisible to the model
            // until activated.
            if (active.contains(entry.definition().getName())) {
                result.add(entry.definition().toOpenAiSchema());
            }
        }
        return result;
    }

    /**
     * Counts active names, including uncategorised tools.
     */
    public int activeCount() { return active.size(); }

    public int catalogCount() { return catalog.size(); }

    /** 清空目录与激活集。 */
    public void clear() {
        // The context field is not reset here.
        catalog.clear();
        active.clear();
    }

    /** 工具目录条目：定义 + 处理器。 */
    public record ToolEntry(ToolDefinition definition, ToolHandler handler) {}
}
