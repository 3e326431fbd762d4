/*
 * Exposes LLM tools that list, create, update and delete the spec categories of the caller's
 * organisation. supports() enables all the tools only when both optional beans are injected, the
 * spec domain is enabled and the context carries an org. Each tool passes ctx.getOrgId() to
 * ISpecCategoryService and turns an IllegalArgumentException into a failure result; any other
 * exception propagates. Listing renders the category tree recursively through appendTree. Update
 * first loads the stored category and then merges the patch fields over it, so the service always
 * receives a complete DTO.
 */
package com.telletro.infra.harness.copilot.tools.spec;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.spec.config.SpecProperties;
import com.telletro.infra.harness.spec.dto.SpecCategoryDto;
import com.telletro.infra.harness.spec.dto.SpecCategoryTreeDto;
import com.telletro.infra.harness.spec.entity.SpecCategoryEntity;
import com.telletro.infra.harness.spec.service.ISpecCategoryService;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <b>规范分类 · LLM 工具</b>（{@code spec} 域）：看清单、新建、更正、删除规范分类。
 *
 * <p>新建 / 更正的 DTO 复用服务端契约 {@link SpecCategoryDto}，填字段即可——编码格式 /
 * 总数上限等硬校验全交服务端裁决，工具不做本地硬编码。新建非破坏性、直接落库；
 * 更正与删除是破坏性写，执行前走用户确认。
 *
 * <p>门控为 service 在位 + 规范域启用 + 上下文带组织。
 */
@Slf4j
@CopilotToolProvider(category = "spec", categoryLabel = "规范域")
public class SpecCategoryToolProvider implements CopilotToolSupport {

    /**
     * Both beans are optional and stay null when absent; the tool methods dereference them
     * directly, relying on supports() having returned true.
     */
    @Autowired(required = false)
    private ISpecCategoryService specCategoryService;
    @Autowired(required = false)
    private SpecProperties specProperties;

    /** 规范域停用或上下文没有组织时撤掉本 Provider 的全部工具。 */
    @Override
    public boolean supports(Object context) {
        if (specCategoryService == null || specProperties == null || !specProperties.isEnabled()) {
            return false;
        }
        // The cast requires the context to be a CopilotToolContext; any other type throws
        // ClassCastException here.
        CopilotToolContext ctx = (CopilotToolContext) context;
        return OrgIsolationSupport.hasOrg(ctx.getOrgId());
    }

    // ─────────────────── 读：list ───────────────────

    @CopilotTool(
            displayName = "看规范分类清单",
            parallelSafe = "true",
            description = "列出本组织全部规范分类（业务域）的「分类 ID + 编码 + 名称 + 当前占名额条目数 + 地图说明」，含层级。\n"
                    + "适用：spec_propose 前确认要挂的域编码是否存在、或做分类维护前先看现状拿到 categoryId。\n"
                    + "占名额数 = 该域下候选 + 草稿 + 已发布条目数，是「离单域上限还有多远 / 该不该拆子类」的唯一输入。")
    public ToolCallResult spec_category_list(CopilotToolContext ctx) {
        // The empty check needs listTree to return a non-null list; an empty tree yields guidance
        // to create the first category instead of a bare header.
        List<SpecCategoryTreeDto> tree = specCategoryService.listTree(ctx.getOrgId());
        if (tree.isEmpty()) {
            return ToolCallResult.success("本组织还没有任何规范分类（业务域）。可用 spec_category_create "
                    + "新建第一个域，之后条目才能挂在它下面。");
        }
        StringBuilder sb = new StringBuilder("本组织共有一批规范分类（缩进表示层级）：\n");
        appendTree(sb, tree, 0);
        sb.append("\n维护某个分类时用上面的 id（不是编码）定位。");
        return ToolCallResult.success(sb.toString());
    }

    /**
     * Depth-first rendering with two spaces per level: a child at depth 1 prints as "  - id=7
     * [finance] Finance · 占名额 3 · desc". A null count prints 0. A null code, name or mapDesc
     * prints as empty. mapDesc is appended, trimmed, only when it is non-empty.
     */
    private void appendTree(StringBuilder sb, List<SpecCategoryTreeDto> nodes, int depth) {
        String pad = "  ".repeat(depth);
        for (SpecCategoryTreeDto node : nodes) {
            sb.append(pad).append("- id=").append(node.getId())
                    .append(" [").append(SpecToolFormatter.nullToEmpty(node.getCategoryCode())).append("] ")
                    .append(SpecToolFormatter.nullToEmpty(node.getCategoryName()))
                    .append(" · 占名额 ")
                    .append(node.getOccupyingItemCount() == null ? 0L : node.getOccupyingItemCount().longValue());
            String desc = SpecToolFormatter.nullToEmpty(node.getMapDesc());
            if (!desc.isEmpty()) {
                sb.append(" · ").append(desc.trim());
            }
            sb.append("\n");
            // Recursion only happens for a non-null, non-empty children list, so leaf nodes stop
            // here.
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                appendTree(sb, node.getChildren(), depth + 1);
            }
        }
    }

    // ─────────────────── 写：create（新建非破坏性，直接落库）───────────────────

    @CopilotTool(
            displayName = "新建规范分类",
            description = "在本组织新建一个规范分类（业务域）。categoryCode 小写字母开头、由小写字母/数字/下划线组成，\n"
                    + "它直接就是条目的业务域取值，建后一旦被条目引用便改不动（要换码只能新建分类并重建条目）。\n"
                    + "categoryName 是地图上那个分类头的文字，mapDesc 是给模型看的一句话职责（不是给人看的长描述）。\n"
                    + "非破坏性，直接落库；分类总数与编码格式由服务端硬校验，越界会拒。")
    public ToolCallResult spec_category_create(CopilotToolContext ctx, SpecCategoryCreateRequest request) {
        // A null request becomes an empty one, so every field reaches the service as null and the
        // service decides the rejection.
        SpecCategoryCreateRequest req = request == null ? new SpecCategoryCreateRequest() : request;

        // Values are copied verbatim with no trimming or validation; purpose is not forwarded.
        SpecCategoryDto dto = new SpecCategoryDto();
        dto.setCategoryCode(req.getCategoryCode());
        dto.setCategoryName(req.getCategoryName());
        dto.setMapDesc(req.getMapDesc());
        dto.setParentId(req.getParentId());
        dto.setSortOrder(req.getSortOrder());

        try {
            // Only IllegalArgumentException becomes a failure result; other runtime exceptions
            // leave this method.
            SpecCategoryEntity created = specCategoryService.createCategory(dto, ctx.getOrgId());
            log.info("spec_category_create 落库: id={}, code={}, orgId={}",
                    created.getId(), created.getCategoryCode(), ctx.getOrgId());
            // The reply is built from the returned entity rather than the request, so it shows the
            // stored values, including the generated id.
            return ToolCallResult.success("已创建规范分类「" + created.getCategoryName()
                    + "」（编码 " + created.getCategoryCode() + " · id=" + created.getId()
                    + "）。现在可以用该编码作为 domain 提交条目了。");
        } catch (IllegalArgumentException e) {
            return ToolCallResult.failure("创建分类被拒：" + e.getMessage());
        }
    }

    // ─────────────────── 写：update（破坏性，HITL 确认）───────────────────

    @CopilotTool(
            displayName = "更正规范分类",
            hitl = true,
            riskLevel = "medium",
            description = "按分类 ID 更正一个规范分类。补丁语义：只传要改的栏，没传的保持原样（名称 / 编码 / 地图说明 / 父级 / 排序）。\n"
                    + "这是破坏性写，执行前会请用户确认。改编码只有在该分类<em>还没有任何条目引用</em>时才允许，\n"
                    + "否则会把存量条目留在一个不存在的旧域名下（服务端会拒）。改父级只影响管理页层级，不影响地图分组。")
    public ToolCallResult spec_category_update(CopilotToolContext ctx, SpecCategoryUpdateRequest request) {
        // A null request becomes an empty one, which then fails the categoryId check below.
        SpecCategoryUpdateRequest req = request == null ? new SpecCategoryUpdateRequest() : request;
        if (req.getCategoryId() == null || req.getCategoryId().isBlank()) {
            return ToolCallResult.failure("categoryId 不能为空：请从 spec_category_list 取要更正的分类 ID");
        }
        SpecCategoryEntity cur;
        try {
            // The trimmed id is looked up within the caller's org; a lookup rejection is reported
            // as a locate failure before any write.
            cur = specCategoryService.getCategoryDetail(req.getCategoryId().trim(), ctx.getOrgId());
        } catch (IllegalArgumentException e) {
            return ToolCallResult.failure("分类定位失败：" + e.getMessage());
        }

        SpecCategoryDto dto = new SpecCategoryDto();
        // The DTO id comes from the stored entity, not the caller's string, so the write targets
        // exactly the row just loaded.
        dto.setId(cur.getId() == null ? null : String.valueOf(cur.getId()));
        dto.setCategoryName(SpecToolFormatter.pick(req.getCategoryName(), cur.getCategoryName()));
        // A null or blank code keeps the current one; a non-blank code is trimmed, so "  hr_ops "
        // becomes "hr_ops" and "" keeps the stored code.
        dto.setCategoryCode(req.getCategoryCode() != null && !req.getCategoryCode().isBlank()
                ? req.getCategoryCode().trim() : cur.getCategoryCode());
        // For mapDesc, parentId and sortOrder only null means "keep". An empty string "" is sent
        // as is, so passing "" for mapDesc clears it.
        dto.setMapDesc(req.getMapDesc() != null ? req.getMapDesc() : cur.getMapDesc());
        dto.setParentId(req.getParentId() != null ? req.getParentId() : cur.getParentId());
        dto.setSortOrder(req.getSortOrder() != null ? req.getSortOrder() : cur.getSortOrder());

        try {
            // The merged DTO carries every field, so the service sees the full new state rather
            // than a partial patch.
            SpecCategoryEntity updated = specCategoryService.updateCategory(dto, ctx.getOrgId());
            log.info("spec_category_update 落库: id={}, code={}, orgId={}",
                    updated.getId(), updated.getCategoryCode(), ctx.getOrgId());
            return ToolCallResult.success("已更新规范分类「" + updated.getCategoryName()
                    + "」（编码 " + updated.getCategoryCode() + " · id=" + updated.getId() + "）");
        } catch (IllegalArgumentException e) {
            return ToolCallResult.failure("更新被拒：" + e.getMessage());
        }
    }

    // ─────────────────── 写：delete（高破坏 HITL 确认）───────────────────

    @CopilotTool(
            displayName = "删除规范分类",
            hitl = true,
            riskLevel = "high",
            description = "按分类 ID 删除一个规范分类。高破坏性写，执行前会请用户确认。\n"
                    + "该分类下还挂着任何条目（候选 / 草稿 / 已发布）、或还有子分类时会被服务端拒——先移走或删掉它们。\n"
                    + "删除前请与用户确认这个业务域确实不再需要。")
    public ToolCallResult spec_category_delete(CopilotToolContext ctx,
                                               @ToolParam(name = "category_id", value = "要删除的分类 ID（来自 spec_category_list）") String categoryId,
                                               @ToolParam(name = "purpose", value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // A blank id is rejected before any service call; purpose is accepted but never read by
        // this method.
        if (categoryId == null || categoryId.isBlank()) {
            return ToolCallResult.failure("category_id 不能为空");
        }
        try {
            // The service receives the trimmed id, while the log line and reply echo the raw
            // categoryId as passed.
            specCategoryService.deleteCategory(categoryId.trim(), ctx.getOrgId());
            log.info("spec_category_delete 落库: id={}, orgId={}", categoryId, ctx.getOrgId());
            return ToolCallResult.success("已删除规范分类（id=" + categoryId + "）");
        } catch (IllegalArgumentException e) {
            return ToolCallResult.failure("删除被拒：" + e.getMessage());
        }
    }
}
