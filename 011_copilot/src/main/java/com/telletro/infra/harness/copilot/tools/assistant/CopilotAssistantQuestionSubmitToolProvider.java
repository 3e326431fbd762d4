/*
 * Exposes a tool through which an assistant planning run submits a batch of suggested follow-up
 * questions. supports offers the tool only when the context carries a non-blank assistantRunId.
 * submit_suggested_questions checks admission for that run, parses each item into a draft and
 * collects a reason for each rejected item. It passes the surviving drafts to the question service
 * for storage and turns the returned LandResult into a text receipt that includes the remaining
 * quota.
 */
package com.telletro.infra.harness.copilot.tools.assistant;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantQuestionService;
import com.telletro.infra.harness.copilot.assistant.support.Admission;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantQuestionDraft;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 本轮推荐问题提交工具（副驾专属）。
 * <p>
 * 工具给模型两样反馈：
 * <ul>
 *   <li>逐条反馈——哪句被丢、为什么被丢，模型改写时知道改哪儿；</li>
 *   <li>实时名额——每次提交后回执里带着"用了几/总共几、还能提几句"。</li>
 * </ul>
 * 落库交给 {@link IAssistantQuestionService#landQuestions}，本类只管
 * 把参数拼成草稿交过去并把结果翻译成回执。
 */
@Slf4j
@CopilotToolProvider
public class CopilotAssistantQuestionSubmitToolProvider implements CopilotToolSupport {

    /** 逐条被丢明细在回执里的最多展开条数，超出折叠成总数，避免一个 batch 把回执撑爆。 */
    private static final int NOTE_MAX = 5;

    @Autowired
    private IAssistantQuestionService questionService;
    @Autowired
    private IAssistantPlanService planService;
    @Autowired
    private IAssistantProfileService profileService;
    @Autowired
    private IAssistantGoalService goalService;

    @Override
    public boolean supports(Object context) {
        // Both the type check and runIdOf must pass, so a missing, null or blank assistantRunId
        // keeps the tool out of the model's reach.
        return context instanceof CopilotToolContext ctx && runIdOf(ctx) != null;
    }

    @CopilotTool(displayName = "提交本轮推荐问题",
            description = "把用户接下来最可能想问的几句话提交为对话页上的快捷问题（<b>只有副驾的规划任务能调用</b>）。"
                    + "一次给一批：这些话会显示在输入框上方，点一下原样填进去，所以每句都必须是能直接问出口的完整问句，"
                    + "不是「库存偏低」那种结论式短语。请围绕本轮<em>真实查到</em>的东西出题：依据缺失的问题用户点开后"
                    + "自己也答不上来。不合要求的句子（空、只有标点、过长）只丢那一句，其余照落，丢弃原因在回执里逐条给出。"
                    + "同一人同一天重复的那一句不会上屏第二遍，只会更新它的推荐理由。本轮有总条数上限，回执会说明还剩几个名额；"
                    + "确实没什么可问的就提交空数组并说明今天查了什么。")
    public ToolCallResult submit_suggested_questions(CopilotToolContext ctx, CopilotQuestionSubmitRequest request) {
        // A null request and a null question list both count as zero submitted. The loop below
        // runs only when submitted is above zero, so questions is non-null there.
        List<CopilotQuestionItemParam> questions = request == null ? List.of() : request.getQuestions();
        int submitted = questions == null ? 0 : questions.size();

        // 准入校验不过时，本轮不再收新问题
        Admission admission = Admission.admit(runIdOf(ctx), planService, profileService, goalService);
        // Admission is checked before the empty-submission check, so even an empty batch is
        // refused for a run that is not admitted. The run and goal context it returns are used for
        // storage below.
        if (!admission.admitted()) {
            return ToolCallResult.failure(admission.reason()
                    + "这一轮不再接受新问题：请把你觉得该问的几句直接写进回答里告诉用户，不要重复提交同一批。");
        }
        AssistantPlanRunEntity run = admission.run();
        AssistantGoalContext context = admission.context();

        if (submitted == 0) {
            // 空提交不是错误：今天真的没"最可能被问到"的题，这是一种合法结果，不该逼出一句空问
            return ToolCallResult.success(
                    "本次提交 0 句推荐问题，没有新增。如果没有需要引导的追问，"
                            + "请在回答里一句话说明今天查了哪些事项，让用户自己决定要问什么。");
        }

        // 逐条过 AssistantQuestionDraft.parse：不合要求的只丢这一句，不拖累这一批里的好句子
        List<AssistantQuestionDraft> drafts = new ArrayList<>();
        List<String> rejects = new ArrayList<>();
        // The loop is index-based so each rejection note can quote the 1-based position the model
        // sent; for example, the third item becomes 第 3 句.
        for (int i = 0; i < questions.size(); i++) {
            CopilotQuestionItemParam item = questions.get(i);
            try {
                // A null item passes a null question and a null reason to parse. Only
                // IllegalArgumentException is caught, so any other exception aborts the whole
                // call.
                drafts.add(AssistantQuestionDraft.parse(
                        item == null ? null : item.getQuestion(),
                        item == null ? null : item.getReason()));
            } catch (IllegalArgumentException e) {
                rejects.add("第 " + (i + 1) + " 句已丢弃：" + e.getMessage());
            }
        }
        if (drafts.isEmpty()) {
            // 全部不合格时不落库，返回失败让模型照丢弃原因改写后重提
            return ToolCallResult.failure("本次提交的 " + submitted
                    + " 句推荐问题全部不合要求，没有落库。丢弃明细：" + joinNotes(rejects)
                    + "请照这些原因改写成能直接问出口的完整问句再提交一次。");
        }

        // Only qualified drafts reach storage. Duplicates, truncation past the round quota and the
        // remaining count are decided by the service and read back from LandResult.
        IAssistantQuestionService.LandResult landed =
                questionService.landQuestions(context, run.getRunId(), run.getPlanDate(), drafts);

        log.info("[AssistantTool] 提交推荐问题: runId={}, submitted={}, qualified={}, landed={}, dedup={}, updated={}, truncated={}, rejected={}",
                run.getRunId(), submitted, drafts.size(), landed.landed(), landed.dedup(),
                landed.updated(), landed.truncated(), rejects.size());

        return ToolCallResult.success(receipt(submitted, drafts.size(), rejects, landed));
    }

    /**
     * 回执：先说结果，再点丢弃明细，末尾是名额信息。
     *
     * @param qualified 过了格式校验、交去落库的句数
     */
    private String receipt(int submitted, int qualified, List<String> rejects,
                           IAssistantQuestionService.LandResult landed) {
        StringBuilder sb = new StringBuilder("本次提交 ").append(submitted).append(" 句推荐问题：");
        // 新上屏的才算"新增"
        sb.append(landed.landed() > 0 ? "新增上屏 " + landed.landed() + " 句" : "没有新增上屏问题");
        if (landed.updated() > 0) {
            sb.append("，").append(landed.updated()).append(" 句与今天已有的那句重复（只更新推荐理由，不会重复显示）");
        }
        // Each item either becomes a draft or adds one reject, so this difference matches
        // rejects.size(). For example, 7 submitted and 5 qualified gives 2.
        int rejected = submitted - qualified;
        if (rejected > 0) {
            sb.append("，").append(rejected).append(" 句不合要求被丢弃");
        }
        if (landed.truncated() > 0) {
            sb.append("，").append(landed.truncated()).append(" 句超出本轮名额没有收下");
        }
        sb.append('\n');
        if (!rejects.isEmpty()) {
            sb.append("丢弃明细：").append(joinNotes(rejects)).append('\n');
        }
        if (!landed.notes().isEmpty()) {
            sb.append("落库说明：").append(String.join("；", landed.notes())).append('\n');
        }

        int limit = questionService.roundQuestionLimit();
        // The limit comes from the service, and used is derived from what remains, then clamped to
        // 0..limit. With limit 10, remaining 3 shows 7 / 10, and remaining -2 would give 12 but
        // shows 10 / 10.
        int used = limit - landed.remaining();
        sb.append("本轮名额已用 ").append(Math.max(0, Math.min(used, limit)))
                .append(" / 上限 ").append(limit).append(" 句；");
        // Zero or negative remaining tells the model to stop submitting; otherwise the exact count
        // left is quoted.
        sb.append(landed.remaining() <= 0
                ? "名额已用完，本轮再想到别的问法也不会新增，请把剩下的直接写进回答里并结束本轮。"
                : "还能提交 " + landed.remaining() + " 句。已提交的问题不要在正文里再复述一遍。");
        return sb.toString();
    }

    private static String joinNotes(List<String> notes) {
        // With NOTE_MAX at 5, eight notes print the first five and then a suffix counting the
        // other 3.
        if (notes.size() <= NOTE_MAX) {
            return String.join("；", notes);
        }
        return String.join("；", notes.subList(0, NOTE_MAX))
                + "（另有 " + (notes.size() - NOTE_MAX) + " 句同类问题）";
    }

    /** runId 取自工具上下文的 assistantRunId 属性，缺失或空白时视为没有。 */
    private static String runIdOf(CopilotToolContext ctx) {
        if (ctx == null) {
            return null;
        }
        Object value = ctx.getAttribute("assistantRunId");
        // Any attribute type is accepted through String.valueOf, and trimToNull turns empty or
        // whitespace-only text into null.
        return value == null ? null : StrUtil.trimToNull(String.valueOf(value));
    }
}
