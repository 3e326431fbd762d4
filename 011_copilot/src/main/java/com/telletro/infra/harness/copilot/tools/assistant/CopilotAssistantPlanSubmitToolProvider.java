/*
 * Exposes two model-callable tools that submit planning suggestions for the current assistant plan
 * run. Both entry points end in doSubmit, which does five things in order: admits the run through
 * Admission, parses the items through AssistantPlanOutputParser, trims them to the remaining round
 * quota, lands them through planService.landItems, and adds the counts to the run with
 * addRunCounts. A text receipt then goes back to the model. The tools are only visible when the
 * tool context carries an "assistantRunId" attribute, and the quota arithmetic relies on the run's
 * landed count as read at admission time.
 */
package com.telletro.infra.harness.copilot.tools.assistant;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.assistant.support.Admission;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPlanDraft;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPlanOutput;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPlanOutputParser;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 副驾规划任务的提交工具 —— 让模型把本轮规划得出的建议条目<b>即时</b>落库上屏。
 * <p>
 * 提交先经 {@link Admission} 准入，再由 {@link IAssistantPlanService#landItems} 去重落库。
 * 只有 tool context 带有 assistantRunId 的任务才能使用本工具。
 */
@Slf4j
@CopilotToolProvider
public class CopilotAssistantPlanSubmitToolProvider implements CopilotToolSupport {

    /** 丢弃原因最多逐条列出几条进回执，超出只给个数。 */
    private static final int NOTE_MAX = 5;

    @Autowired
    private IAssistantPlanService planService;

    @Autowired
    private IAssistantProfileService profileService;

    @Autowired
    private IAssistantGoalService goalService;

    /** 只有本轮规划任务能看见它 —— 靠 tool context 的 assistantRunId 区分。 */
    @Override
    public boolean supports(Object context) {
        // runIdOf trims the attribute to null, so a blank or whitespace-only assistantRunId hides
        // these tools just like a missing one.
        return context instanceof CopilotToolContext ctx && runIdOf(ctx) != null;
    }

    @CopilotTool(displayName = "提交本轮规划条目", description = "把本轮规划得出的建议条目提交到用户的首页（<b>只有副驾的规划任务能调用</b>）。一次给一批：查完一批就提交一批，不要攒到最后，也不要在正文里把这些条目再复述一遍。每条的紧急度必须是 urgent / important / notice 之一、置信度必须落在 0-100，不合契约的条目只丢那一条，其余照落，丢弃原因在回执里逐条给出（改完可以只重提那一条）。本轮上屏有总条数上限，用完之后再有想法也不会新增，回执会说明还剩几个名额。标题相同、日期相同的建议会被判成同一条：只补充依据，不会在首页出现第二遍，所以不要为了「让它再显示一次」重复提交。确实没有需要提醒的事就提交空数组，那是个合法结论；此时不要用正文编造建议。")
    public ToolCallResult submit_plan_items(
            CopilotToolContext ctx,
            CopilotPlanSubmitRequest request) {
        // A null request becomes an empty list, which doSubmit answers with the zero-item success
        // receipt; a null list from getItems is also treated as zero items there.
        List<CopilotPlanItemParam> items = request == null ? List.of() : request.getItems();
        return doSubmit(ctx, items);
    }

    @CopilotTool(displayName = "提交一条规划条目", description = "提交<em>单条</em>规划建议到用户的首页（<b>只有副驾的规划任务能调用</b>）。想到一条就提交一条，适合边查边定的情形；一批有多条时请改用 submit_plan_items 一次交完，不要连续调用本工具十几次。校验、去重、本轮上限与回执口径与 submit_plan_items 完全一致：紧急度必须是 urgent / important / notice 之一，置信度必须落在 0-100，标题相同的建议只补充依据而不会重复上屏。")
    public ToolCallResult submit_plan_item(
            CopilotToolContext ctx,
            CopilotPlanItemParam item,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // A null item becomes an empty submission, so single and batch calls share the same
        // zero-item path.
        return doSubmit(ctx, item == null ? List.of() : List.of(item));
    }

    private ToolCallResult doSubmit(CopilotToolContext ctx, List<CopilotPlanItemParam> items) {
        // Admission is checked before the empty-list case, so even an empty submission fails once
        // the run is no longer admitted.
        Admission admission = Admission.admit(runIdOf(ctx), planService, profileService, goalService);
        if (!admission.admitted()) {
            return ToolCallResult.failure(admission.reason() + "这一轮不再接受新条目：请把没落下的建议用正文说明，必要时让用户重新触发一次规划，不要重复提交同一批。");
        }
        AssistantPlanRunEntity run = admission.run();
        AssistantGoalContext context = admission.context();
        String runId = run.getRunId();
        int submitted = items == null ? 0 : items.size();
        // Returning here skips parsing and addRunCounts, so an empty submission leaves the run's
        // counters untouched.
        if (submitted == 0) {
            return ToolCallResult.success("本次提交 0 条，没有新增任何条目。「今天没有需要你决策的事」是合法结论，用一句话说明即可，不要在正文里编造建议。");
        }
        // 把 items 序列化成 JSON 再交给解析器：不合契约的条目被丢弃并附原因，其余照落；
        // 解析失败时 parse 给出 failure，整批都不落库。
        AssistantPlanOutput output = AssistantPlanOutputParser.parse(JSONUtil.toJsonStr(items));
        if (output.failure() != null) {
            return ToolCallResult.failure("本次提交的参数没能读成条目（" + output.failure()
                    + "），没有落库；请改用 submit_plan_item 一次只提一条试一次，仍然不行就把这句原因告知用户。");
        }
        int limit = planService.roundItemLimit(context);
        // A null landed count reads as 0, and Math.max clamps any negative stored value to 0
        // before the quota math.
        int landedBefore = Math.max(0, nonNegative(run.getLandedCount()));
        List<AssistantPlanDraft> drafts = output.drafts();
        // 超出本轮剩余名额的部分丢弃（按提交顺序保前丢后）。
        int overflow = Math.max(0, drafts.size() - Math.max(0, limit - landedBefore));
        List<AssistantPlanDraft> admitted = overflow == 0 ? drafts : drafts.subList(0, drafts.size() - overflow);
        // When nothing is admitted, an all-zero LandResult stands in, so landItems is not called
        // but counts and the receipt are still produced.
        IAssistantPlanService.LandResult landed = admitted.isEmpty() ? new IAssistantPlanService.LandResult(0, 0, 0, null) : planService.landItems(
                context, runId, ctx.getTaskId(), run.getPlanDate(), admitted);
        // rawCount covers every submitted entry, including rejected and overflowed ones, while
        // dedup and landed come only from what was actually landed.
        planService.addRunCounts(runId, output.rawCount(), landed.dedup(), landed.landed());
        log.info("[AssistantTool] 提交规划条目: runId={}, submitted={}, raw={}, dedup={}, landed={}, updated={}, overflow={}",
                runId, submitted, output.rawCount(), landed.dedup(), landed.landed(), landed.updated(), overflow);
        return ToolCallResult.success(receipt(output, landed, limit, landedBefore, overflow));
    }

    /**
     * 给模型的回执：新增上屏几条、与已有建议结论相同几条、不合契约被丢弃几条、超出名额几条，
     * 附带落库说明（{@link IAssistantPlanService.LandResult#note()}）与逐条丢弃原因，
     * 以及本轮已上屏 / 上限和还能提交几条。
     */
    private String receipt(AssistantPlanOutput output, IAssistantPlanService.LandResult landed, int limit, int landedBefore, int overflow) {
        // Drafts are counted before the overflow cut, so rejected and overflow are disjoint. For
        // example, 6 raw entries with 4 valid drafts gives 2 rejected.
        int rejected = output.rawCount() - output.drafts().size();
        StringBuilder sb = new StringBuilder("本次提交 ").append(output.rawCount()).append(" 条：");
        sb.append(landed.landed() > 0 ? "新增上屏 " + landed.landed() + " 条" : "没有新增上屏条目");
        if (landed.updated() > 0) {
            sb.append("，").append(landed.updated()).append(" 条与已有建议结论相同（只补充依据，不会重复显示）");
        }
        if (rejected > 0) {
            sb.append("，").append(rejected).append(" 条不合契约被丢弃");
        }
        if (overflow > 0) {
            sb.append("，").append(overflow).append(" 条超出本轮名额没有收下");
        }
        if (StrUtil.isNotBlank(landed.note())) {
            sb.append("。").append(landed.note());
        }
        sb.append('\n');
        List<String> notes = output.notes();
        if (!notes.isEmpty()) {
            // Only the first NOTE_MAX reasons are listed. For example, 8 notes produce 5 joined
            // reasons plus a suffix counting the other 3.
            sb.append("丢弃明细：").append(String.join("；", notes.size() > NOTE_MAX ? notes.subList(0, NOTE_MAX) : notes));
            if (notes.size() > NOTE_MAX) {
                sb.append("（另有 ").append(notes.size() - NOTE_MAX).append(" 条同类丢弃）");
            }
            sb.append('\n');
        }
        // used can exceed limit when landedBefore was already past it, so the displayed figure is
        // capped with Math.min. The remaining count is only printed while used is below limit.
        int used = landedBefore + landed.landed();
        sb.append("本轮上屏 ").append(Math.min(used, limit)).append(" / 上限 ").append(limit).append(" 条；");
        sb.append(used >= limit
                ? "名额已用完，本轮再有想法也不会新增，请把剩下的用正文说明并结束本轮。"
                : "还能提交 " + (limit - used) + " 条。已提交的条目不要在正文里再复述一遍。");
        return sb.toString();
    }

    private static int nonNegative(Integer value) {
        return value == null ? 0 : value;
    }

    private static String runIdOf(CopilotToolContext ctx) {
        if (ctx == null) {
            return null;
        }
        Object value = ctx.getAttribute("assistantRunId");
        // Any attribute type is stringified and trimmed, so a non-string run id still works and an
        // empty result counts as absent.
        return value == null ? null : StrUtil.trimToNull(String.valueOf(value));
    }
}
