package com.telletro.infra.harness.copilot.service.impl;

import com.telletro.infra.harness.copilot.service.CopilotDynamicToolContext;
import com.telletro.infra.harness.copilot.service.ICopilotDynamicToolContributor;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 跨模块动态工具注册器。
 *
 * 把"问有哪些贡献者、把它们并入本轮注册表"集中到一处：新增一个动态工具来源只需加一个
 * {@link ICopilotDynamicToolContributor} Bean。
 *
 * 同名不覆盖（已注册即跳过）、启用判定由贡献者自己按身份上下文决定。
 *
 * 分类由贡献者随工具一并声明（{@link ICopilotDynamicToolContributor#category}），本组件只
 * "收"进注册表并合并分组说明。
 */
@Component
public class CopilotDynamicToolRegistrar {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(CopilotDynamicToolRegistrar.class);

    @Autowired
    private ObjectProvider<ICopilotDynamicToolContributor> dynamicToolContributors;

    /**
     * 把所有动态工具贡献者产出的工具登记进注册表。
     *
     * @param registry             本轮注册表
     * @param ctx                  工具上下文
     * @param categoryDescriptions 分组说明缓冲，声明带说明的分组时写入
     * @param routingOn            是否开启分组路由
     * @param preload              路由开启时需预载（激活）的分组
     */
    public void register(ToolRegistry registry, CopilotToolContext ctx, Map<String, String> categoryDescriptions,
                         boolean routingOn, Set<String> preload) {
        if (dynamicToolContributors == null) return;

        List<ICopilotDynamicToolContributor> contributors;
        try {
            contributors = dynamicToolContributors.orderedStream().toList();
        } catch (Exception e) {
            // 聚合层容错：解析/实例化贡献者失败绝不打断对话，本轮不注册动态工具即可
            log.warn("[AgentTool] 动态工具贡献者解析失败，本轮不注册动态工具: taskId={}", ctx.getTaskId(), e);
            return;
        }
        if (contributors.isEmpty()) return;

        CopilotDynamicToolContext identity = new CopilotDynamicToolContext(
                ctx.getTaskId(), ctx.getOrgId(), ctx.getOperatorId(), ctx.getUserId());

        int registered = 0;
        int skipped = 0;
        for (ICopilotDynamicToolContributor contributor : contributors) {
            try {
                int[] outcome = registerContributedTools(registry, contributor, identity, categoryDescriptions,
                        routingOn, preload);
                registered += outcome[0];
                skipped += outcome[1];
            } catch (Exception e) {
                // 单个贡献者故障仅跳过自身，其它贡献者照常产出
                log.warn("[AgentTool] 动态工具贡献者本轮未产出工具: {} taskId={}",
                        contributor.getClass().getSimpleName(), ctx.getTaskId(), e);
            }
        }
        if (registered > 0 || skipped > 0) {
            log.info("[AgentTool] 动态工具注册完成: taskId={}, 新注册={}, 撞名跳过={}",
                    ctx.getTaskId(), registered, skipped);
        }
    }

    /**
     * 单个贡献者的注册（同名不覆盖）。
     *
     * <p>未声明分组或分组名为空白时不注册工具。
     *
     * @return 长度 2 的计数数组：[0]=新注册成功数，[1]=因已注册同名而跳过数
     */
    private int[] registerContributedTools(ToolRegistry registry, ICopilotDynamicToolContributor contributor,
                                           CopilotDynamicToolContext identity, Map<String, String> categoryDescriptions,
                                           boolean routingOn, Set<String> preload) {
        // 贡献者不支持本轮身份时直接跳过
        if (!contributor.supports(identity)) return new int[]{0, 0};

        String category = contributor.category();
        if (category == null || category.isBlank()) {
            // 分组必填：绝不猜测分组
            log.warn("[AgentTool] 动态工具贡献者未声明分组，本轮跳过: {} taskId={}",
                    contributor.getClass().getSimpleName(), identity.taskId());
            return new int[]{0, 0};
        }

        mergeCategoryDescription(categoryDescriptions, contributor);

        List<ICopilotDynamicToolContributor.DynamicTool> tools = contributor.toolsFor(identity);
        if (tools == null || tools.isEmpty()) return new int[]{0, 0};

        // 路由关闭时全部激活；开启时仅预载分组激活
        final boolean activate = !routingOn || preload.contains(category);

        int registered = 0;
        int skipped = 0;
        for (ICopilotDynamicToolContributor.DynamicTool tool : tools) {
            ToolDefinition definition = tool == null ? null : tool.definition();
            if (definition == null || definition.getName() == null || definition.getName().isBlank()) {
                log.warn("[AgentTool] 动态工具缺少名称，跳过: {} taskId={}", contributor.getClass().getSimpleName(), identity.taskId());
                continue;
            }
            if (registry.contains(definition.getName())) {
                // 同名不覆盖：保留先注册者，逐工具 WARN 保持诊断可见性
                log.warn("[AgentTool] 动态工具名已存在，跳过: {}（贡献者 {}）",
                        definition.getName(), contributor.getClass().getSimpleName());
                skipped++;
                continue;
            }
            definition.setCategory(category);
            definition.setCategoryLabel(contributor.categoryLabel());
            registry.register(definition, tool.handler(), activate);
            registered++;
        }
        return new int[]{registered, skipped};
    }

    /**
     * 把动态工具贡献者声明的分组说明并入说明缓冲。
     *
     * <p>对缓冲为"先到先赢"的 putIfAbsent 语义，已有不同说明时仅 WARN。
     */
    private void mergeCategoryDescription(Map<String, String> categoryDescriptions,
                                          ICopilotDynamicToolContributor contributor) {
        String desc = contributor.categoryDesc();
        if (desc == null || desc.isBlank()) return;
        String previous = categoryDescriptions.putIfAbsent(contributor.category(), desc);
        // 同分组已声明过不同说明：保留已有说明，不打断注册
        if (previous != null && !previous.equals(desc)) {
            log.warn("[AgentTool] 分组说明已由注解来源声明，动态贡献者的那份被忽略: category={} {}",
                    contributor.category(), contributor.getClass().getSimpleName());
        }
    }
}
