/*
 * Contract for a component that contributes the tools of one category: it names the category, may
 * label and describe it, decides for each context whether it applies, and returns tool definitions
 * paired with their handlers.
 */
package com.telletro.infra.harness.copilot.service;

import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolHandler;

import java.util.List;

/**
 * 动态工具贡献者（按分类）。
 *
 * <p>运行时按分类调用 {@link #toolsFor(CopilotDynamicToolContext)} 汇总本次可见工具。
 */
public interface ICopilotDynamicToolContributor {

    /** 分类标识 */
    String category();

    /** 分类展示名（可空） */
    default String categoryLabel() {
        return null;
    }

    /** 分类描述（可空） */
    default String categoryDesc() {
        return null;
    }

    /**
     * 当前是否适用于给定上下文；默认适用。
     */
    default boolean supports(CopilotDynamicToolContext ctx) {
        // By default the category applies in every context; override this to hide it for some
        // contexts.
        return true;
    }

    /**
     * 产出本次可见的工具定义 + 处理器。
     */
    List<DynamicTool> toolsFor(CopilotDynamicToolContext ctx);

    /** 一个动态工具：定义 + 处理器 */
    record DynamicTool(ToolDefinition definition, ToolHandler handler) {
    }
}
