/*
 * Exposes three model-callable tools over spec items, all scoped to the organisation in the call
 * context. `spec_propose` turns request fields into a DTO and writes it as an agent-observed
 * candidate. `spec_update` loads the current item by code, merges the patch over it and saves it
 * by the loaded id. `spec_delete` resolves the code to an id the same way before deleting. Service
 * rejections surface as `IllegalArgumentException` and become `ToolCallResult.failure` messages
 * for the model, while other exceptions propagate. `supports` gates the whole provider, so the
 * tool methods assume both injected beans are present.
 */
package com.telletro.infra.harness.copilot.tools.spec;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.spec.config.SpecProperties;
import com.telletro.infra.harness.spec.dto.SpecItemDto;
import com.telletro.infra.harness.spec.entity.SpecItemEntity;
import com.telletro.infra.harness.spec.enums.SpecSourceType;
import com.telletro.infra.harness.spec.service.ISpecItemService;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>规范域 Copilot 工具提供器。</p>
 *
 * <ul>
 *   <li><b>候选提交</b> {@code spec_propose} — 进入待人工复核候选，不对模型生效。</li>
 *   <li><b>更正未发布</b> {@code spec_update} — hitl 守护（破坏性），只能改候选/草稿。</li>
 *   <li><b>删除</b> {@code spec_delete} — hitl 守护（高破坏性），物理删除、不可恢复。</li>
 * </ul>
 *
 * <p>不提供发布工具：候选必须经人工评审发布后才对模型可见。</p>
 */
@CopilotToolProvider(category = "spec", categoryLabel = "规范域")
@Slf4j
public class SpecItemToolProvider implements CopilotToolSupport {

    /**
     * Injection is optional, so this can be null. `supports` reports false in that case, and the
     * tool methods then dereference it without a null check.
     */
    @Autowired(required = false)
    private ISpecItemService specItemService;

    @Autowired(required = false)
    private SpecProperties specProperties;

    @Override
    public boolean supports(Object context) {
        // The null checks must come before `isEnabled()`, otherwise a missing `SpecProperties`
        // bean would throw instead of simply disabling the tools.
        if (specItemService == null || specProperties == null || !specProperties.isEnabled()) return false;
        // The cast assumes the caller always passes a `CopilotToolContext`; any other type throws
        // `ClassCastException` rather than returning false.
        CopilotToolContext ctx = (CopilotToolContext) context;
        return OrgIsolationSupport.hasOrg(ctx.getOrgId());
    }

    /**
     * 把编排智能体从本轮对话里听到的业务口径提交到待人工复核候选池。evidence 必填，要求回引
     * 本轮事实来源，拒绝无证据把 LLM 幻觉记成口径；服务层拒绝时把原因回报给模型。
     */
    @CopilotTool(
            displayName = "提交规范候选",
            description = "把用户在本轮对话里明确说出的业务口径 / 术语 / 字段含义 / 流程 / 禁做事项提交为【候选】规范。\n" +
                    "触发时机：用户纠正了你、用户定义了某个术语或计算口径、用户说「我们一直是这么做的」。\n" +
                    "候选不会即时生效，必须人工在「业务规范」管理页评审通过后才会对模型可见——你没有发布的能力。\n" +
                    "evidence 必填，要回引本轮的事实来源（用户原话片段），这是挡住把幻觉写成组织口径的唯一凭据。\n" +
                    "domain 必须是已存在的规范分类；不确定的条目宁可不提，也不要编造口径。")
    public ToolCallResult spec_propose(CopilotToolContext ctx, SpecProposeRequest request) {
        // A null request becomes an empty one so the getters below can't NPE; its null evidence
        // then fails the check that follows.
        SpecProposeRequest req = request == null ? new SpecProposeRequest() : request;

        // evidence 必填，要求回引本轮事实，待人工复核作最终把关
        if (req.getEvidence() == null || req.getEvidence().isBlank()) {
            return ToolCallResult.failure("缺少 evidence：候选必须回引本轮事实来源，否则无从复核、也容易把一次归纳的幻觉固化成组织口径");
        }

        // Fields are copied unvalidated. Checks such as whether the domain exists are left to
        // `writeItem`, which signals rejection with `IllegalArgumentException`.
        SpecItemDto dto = new SpecItemDto();
        dto.setDomainCode(req.getDomain());
        dto.setItemType(req.getItemType());
        dto.setTitle(req.getTitle());
        dto.setStatement(req.getStatement());
        dto.setStrength(req.getStrength());
        dto.setScope(req.getScope());
        dto.setAppliesTo(req.getAppliesTo());
        dto.setPriority(req.getPriority());
        dto.setConfidence(req.getConfidence());
        dto.setPayloadJson(req.getPayload());
        // 回引来源：taskId = 本轮 copilot 任务
        dto.setEvidenceJson(SpecToolFormatter.buildEvidence(ctx.getTaskId(), req.getEvidence()));

        // The explicit null check matters because `String.valueOf` on a null object yields the
        // text "null". For example, operatorId 42 gives "42", while a missing operator gives a
        // real null.
        String sourceAccountId = ctx.getOperatorId() == null ? null : String.valueOf(ctx.getOperatorId());
        ISpecItemService.WriteResult result;
        try {
            // 来源标记为智能体观察所得
            result = specItemService.writeItem(dto, SpecSourceType.AGENT_OBSERVED,
                    ctx.getOrgId(), sourceAccountId);
        } catch (IllegalArgumentException e) {
            // 服务层拒绝 → 拒入库并把原因回报给编排智能体
            return ToolCallResult.failure("提交被拒：" + e.getMessage());
        }

        // `result.item()` may be null, so the spec code and status are logged as null rather than
        // dereferenced.
        log.info("spec_propose 落库: orgId={}, created={}, specCode={}, status={}",
                ctx.getOrgId(), result.created(),
                result.item() == null ? null : result.item().getSpecCode(),
                result.item() == null ? null : result.item().getStatus());
        // The success text comes from the service, so the model sees whatever `writeItem`
        // reported, e.g. created versus already existing.
        return ToolCallResult.success(result.message());
    }

    /**
     * 按 spec_code 定位本组织条目，用请求里给出的字段补丁更新「未发布」条目。
     * 状态边界由服务层兜底：不可编辑的条目服务端会拒，这里把拒原因透传给模型。
     */
    @CopilotTool(
            displayName = "更正规范条目",
            hitl = true,
            riskLevel = "medium",
            description = "按规范业务码更正一条【未发布】（候选 / 草稿）条目的内容。这是破坏性写，执行前会请用户确认。\n" +
                    "补丁语义：只传要改的栏，没传的保持原样；specCode 必填。\n" +
                    "改了 statement 等于改口径，服务端会重算幂等指纹并查重，撞到已有规范会被拒（那种情况应编辑那一条）。\n" +
                    "<b>已发布 / 已取代 / 已归档 / 已驳回的条目改不动</b>——那是服务端 requireEditable 的硬边界，\n" +
                    "更正已上线口径本期只能删除后重建并复核（第 3 期才有取代与 diff）。\n" +
                    "更新不会改状态：候选改完还是候选，仍需人工发布才对模型可见。")
    public ToolCallResult spec_update(CopilotToolContext ctx, SpecItemUpdateRequest request) {
        SpecItemUpdateRequest req = request == null ? new SpecItemUpdateRequest() : request;
        if (req.getSpecCode() == null || req.getSpecCode().isBlank()) {
            return ToolCallResult.failure("spec_code 不能为空：请指明要更正哪一条规范");
        }

        // The code is trimmed for lookup only, and the failure message echoes the raw input.
        // Because the lookup is scoped by orgId, another organisation's code looks exactly like a
        // missing one.
        SpecItemEntity cur = specItemService.getItemByCode(ctx.getOrgId(), req.getSpecCode().trim());
        if (cur == null) {
            return ToolCallResult.failure("规范 " + req.getSpecCode() + " 不存在或不属于本组织");
        }

        // 补丁合并：请求里给了就取新值，否则保留原值
        SpecItemDto dto = new SpecItemDto();
        // The id comes from the loaded entity, so the write targets the row found for this org and
        // code, never anything supplied in the request.
        dto.setId(String.valueOf(cur.getId()));
        dto.setDomainCode(SpecToolFormatter.pick(req.getDomain(), cur.getDomainCode()));
        dto.setItemType(SpecToolFormatter.pick(req.getItemType(), cur.getItemType()));
        dto.setTitle(SpecToolFormatter.pick(req.getTitle(), cur.getTitle()));
        dto.setStatement(SpecToolFormatter.pick(req.getStatement(), cur.getStatement()));
        dto.setStrength(SpecToolFormatter.pick(req.getStrength(), cur.getStrength()));
        dto.setScope(SpecToolFormatter.pick(req.getScope(), cur.getScope()));
        dto.setAppliesTo(SpecToolFormatter.pick(req.getAppliesTo(), cur.getAppliesTo()));
        // Priority is merged with a plain null check, so an explicit 0 replaces the stored value.
        // For example, stored 5 and requested 0 gives 0; stored 5 and nothing requested gives 5.
        dto.setPriority(req.getPriority() != null ? req.getPriority() : cur.getPriority());
        dto.setPayloadJson(SpecToolFormatter.pick(req.getPayload(), cur.getPayloadJson()));

        try {
            // Only `IllegalArgumentException` is caught here; any other failure from `updateItem`
            // escapes to the tool framework.
            SpecItemEntity updated = specItemService.updateItem(dto, ctx.getOrgId());
            log.info("spec_update 落库: specCode={}, status={}, orgId={}",
                    updated.getSpecCode(), updated.getStatus(), ctx.getOrgId());
            // The reported status is read back from the returned entity, not assumed, so the
            // message reflects what the service actually saved.
            return ToolCallResult.success("已更新规范 " + updated.getSpecCode() + "（当前状态 " + updated.getStatus()
                    + "；候选 / 草稿仍需人工发布才对模型可见）");
        } catch (IllegalArgumentException e) {
            // 条目不可编辑、新口径撞重等 → 把原因回报给模型
            return ToolCallResult.failure("更新被拒：" + e.getMessage());
        }
    }

    /**
     * Deletion follows the same two-step pattern as update: resolve the code within the org first,
     * then delete by the resolved id.
     */
    @CopilotTool(
            displayName = "删除规范条目",
            hitl = true,
            riskLevel = "high",
            description = "按规范业务码删除一条规范条目（物理删除）。这是高破坏性写，执行前会请用户确认，且不可恢复。\n" +
                    "典型用途：清理自己提错的候选、或更正一条已发布规范（先删再以正确内容重建，第 3 期才有望取代+diff 替代）。\n" +
                    "只能删本组织的条目；找不到对应规范会直接拒。删除前请确认该口径确实不再需要。")
    public ToolCallResult spec_delete(CopilotToolContext ctx,
            @ToolParam(name = "spec_code", value = "要删除的规范业务码（形如 spec_xxxxxxx）") String specCode,
            @ToolParam(name = "purpose", value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        if (specCode == null || specCode.isBlank()) {
            return ToolCallResult.failure("spec_code 不能为空");
        }
        // Trimming matches the update path, so " spec_x " and "spec_x" resolve to the same item.
        SpecItemEntity cur = specItemService.getItemByCode(ctx.getOrgId(), specCode.trim());
        if (cur == null) {
            return ToolCallResult.failure("规范 " + specCode + " 不存在或不属于本组织");
        }
        try {
            // `orgId` is passed again with the id, so `deleteItem` receives the org scope as well
            // as the id already resolved under it.
            specItemService.deleteItem(String.valueOf(cur.getId()), ctx.getOrgId());
            log.info("spec_delete 落库: specCode={}, orgId={}", specCode, ctx.getOrgId());
            return ToolCallResult.success("已删除规范 " + specCode);
        } catch (IllegalArgumentException e) {
            // Service-side refusals are reported to the model as text rather than thrown.
            return ToolCallResult.failure("删除被拒：" + e.getMessage());
        }
    }

}
