/*
 * Turns the user's @-references into an extra block of text that is appended to the chat message
 * sent to the model. At construction it builds a type-to-contributor routing table from every
 * contributor's declared reference types. For each reference, buildEffectiveMessage calls
 * renderLine, which uses the owning contributor's own rendering when that gives non-blank text.
 * Otherwise renderLine falls back to renderGeneric, which lists the reference's attributes as
 * key=value pairs. The routing table is fixed after construction and only read afterwards.
 */
package com.telletro.infra.harness.copilot.service.impl;

import com.telletro.infra.harness.copilot.dto.CopilotLocatorReferenceDto;
import com.telletro.infra.harness.copilot.service.ICopilotLocatorContributor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copilot 数据定位器 - 引用渲染中枢（镜像 {@link CopilotLocatorSearchSupport}）。
 *
 * <ul>
 *   <li>把用户-@ 引用拼装为"原始 userMessage + 结构化引用区块"的 {@code effectiveMessage}；</li>
 *   <li>按引用的 {@code type} 路由到 {@link ICopilotLocatorContributor#renderReference}
 *       做结构化渲染（把 id 等结构化字段直接给大模型，使大模型仍可调用对应工具按 id 取详情）；</li>
 *   <li>无对应贡献者 / 贡献者渲染异常时按 {@link #renderGeneric} 通用渲染兜底
 *       （单贡献者异常不拖垮整轮消息提交）。</li>
 * </ul>
 *
 * <p>通用渲染对 {@code attrs} 中任意键值对一视同仁展开，不识别具体业务 type。</p>
 */
@Slf4j
@Component
public class CopilotLocatorReferenceSupport {

    /**
     * Read-only routing table keyed by trimmed type; each type has exactly one owner, the first
     * contributor that declared it.
     */
    private final Map<String, ICopilotLocatorContributor> renderOwners;

    @Autowired
    public CopilotLocatorReferenceSupport(ObjectProvider<ICopilotLocatorContributor> contributors) {
        // orderedStream follows Spring's ordering (@Order/Ordered), so that order decides which
        // contributor wins a duplicated type.
        this(contributors.orderedStream().toList());
    }

    /** 便于单测直接注入贡献者列表。按贡献者声明的 {@code type} 建立路由表；重复声明后者被忽略。 */
    public CopilotLocatorReferenceSupport(List<ICopilotLocatorContributor> contributors) {
        // LinkedHashMap keeps first-declaration order, so the startup log lists types in
        // registration order.
        Map<String, ICopilotLocatorContributor> owners = new LinkedHashMap<>();
        for (ICopilotLocatorContributor contributor : contributors) {
            // A contributor whose referenceTypes() is null or throws gives an empty set here and
            // simply owns no types.
            for (String type : declaredTypes(contributor)) {
                if (type == null || type.isBlank()) {
                    continue;
                }
                // putIfAbsent makes the earliest contributor win: if A and then B both declare
                // "doc", A keeps it and B only produces the warning.
                ICopilotLocatorContributor previous = owners.putIfAbsent(type.trim(), contributor);
                if (previous != null) {
                    log.warn("[CopilotLocator] 引用渲染 type 重复声明，后声明者被忽略: type={} {} -> {}",
                        type, previous.getClass().getSimpleName(), contributor.getClass().getSimpleName());
                }
            }
        }
        // Wrapped unmodifiable so that lookups from concurrent requests see a fixed table.
        this.renderOwners = Collections.unmodifiableMap(owners);
        log.info("[CopilotLocator] 已注册引用渲染贡献者 {} 个（接管 type {} 个: {}）",
            contributors.size(), owners.size(), owners.keySet());
    }

    /**
     * 组装 effectiveMessage：在原始 userMessage 后追加结构化引用区块。
     *
     * <p>单条引用的渲染异常在 renderLine 中兜底，降级到 {@link #renderGeneric}，
     * 不拖垮整轮消息提交。</p>
     *
     * <p>引用为空时返回 userMessage 原文本（null 时为空串），不追加任何区块。</p>
     */
    public String buildEffectiveMessage(String userMessage, List<CopilotLocatorReferenceDto> references) {
        String base = userMessage == null ? "" : userMessage;
        // With no references the message is returned unchanged, so callers can always pass the
        // result on without checking.
        if (references == null || references.isEmpty()) {
            return base;
        }
        StringBuilder sb = new StringBuilder(base);
        sb.append("\n\n<数据引用>\n");
        sb.append("用户通过 @ 快速定位引用了以下数据对象，涉及相关内容时优先使用其中的结构化字段（如 id）调用对应工具：\n");
        for (CopilotLocatorReferenceDto ref : references) {
            // Null entries are dropped without leaving a bullet, so the block can end up holding
            // only its header lines.
            if (ref == null) {
                continue;
            }
            sb.append("- ").append(renderLine(ref)).append('\n');
        }
        sb.append("</数据引用>");
        return sb.toString();
    }

    private String renderLine(CopilotLocatorReferenceDto ref) {
        // A null type can never be routed and always takes the generic rendering.
        ICopilotLocatorContributor owner = ref.getType() == null
            ? null
            : renderOwners.get(ref.getType().trim());
        if (owner != null) {
            try {
                String custom = owner.renderReference(ref);
                // A null or blank result from the contributor counts as "no opinion" and also
                // falls back to the generic form.
                if (custom != null && !custom.isBlank()) {
                    return custom;
                }
            } catch (Exception e) {
                log.warn("[CopilotLocator] 引用渲染贡献者失败，已退回通用渲染: type={} {} - {}",
                    ref.getType(), owner.getClass().getSimpleName(), e.getMessage());
            }
        }
        return renderGeneric(ref);
    }

    /**
     * 通用渲染：展开 {@code attrs} 中任意键值对（含结构化的 id 字段），不识别具体业务 type。
     * 渲染形态：{@code [<模块名>] <label> (type=<type>)：k1=v1, k2=v2}。
     *
     * <p>形态约定：moduleName 缺失时展示 moduleId，两者都缺失时展示 {@code 未知模块}；
     * label 缺失时展示占位 {@code (未命名)}；attrs 中值为 null 的键跳过不渲染；
     * type 存在时带括号附在标签之后。</p>
     */
    static String renderGeneric(CopilotLocatorReferenceDto ref) {
        // Display name falls back from moduleName to moduleId and then, at the append below, to
        // the fixed placeholder.
        String moduleName = ref.getModuleName() != null ? ref.getModuleName() : ref.getModuleId();
        String label = ref.getLabel() != null ? ref.getLabel() : "(未命名)";
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(moduleName != null ? moduleName : "未知模块").append("] ")
          .append(label);
        if (ref.getType() != null) {
            sb.append(" (type=").append(ref.getType()).append(')');
        }
        Map<String, Object> attrs = ref.getAttrs();
        if (attrs != null && !attrs.isEmpty()) {
            sb.append("：");
            boolean first = true;
            // Entries come out in the attrs map's own iteration order; for example, moduleId "hr",
            // label "Q3", type "doc" and attrs {id=42, owner=null} render as "[hr] Q3
            // (type=doc)：id=42".
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                if (entry.getValue() == null) {
                    // Null values are skipped without touching "first", so no leading or doubled
                    // separator appears.
                    continue;
                }
                if (!first) {
                    sb.append(", ");
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue());
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * 取贡献者声明的引用渲染 type 集合；声明为 null 或抛异常时按"未声明"处理，
     * 不让某贡献者的 {@code referenceTypes()} 异常拖挂整个中枢构造。
     */
    private static Set<String> declaredTypes(ICopilotLocatorContributor contributor) {
        try {
            Set<String> types = contributor.referenceTypes();
            return types == null ? Set.of() : types;
        } catch (Exception e) {
            log.warn("[CopilotLocator] 贡献者引用渲染 type 声明失败: {} - {}",
                contributor.getClass().getSimpleName(), e.getMessage());
            return Set.of();
        }
    }
}
