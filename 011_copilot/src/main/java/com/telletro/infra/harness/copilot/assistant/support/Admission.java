/*
 * Checks, step by step, whether one plan run may write its output, and produces either the run
 * plus its resolved goal context or a single reason for refusal. admit() trims the run ID and then
 * looks up the run, checks that it is not terminal, loads the owning profile and resolves the goal
 * context, stopping at the first failure. Callers test admitted() before reading run or context,
 * because both are null whenever a reason is set.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantRunStatus;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;

/**
 * 本轮运行的准入自检结果。
 * <p>
 * 放行时带着本轮运行与解好的目标上下文；不放行时只带一句人话原因。
 * 不放行的情形：
 * <ol>
 *   <li>不在"AI 副驾的规划任务"会话里（runId 为空）；</li>
 *   <li>找不到这轮运行 / 这轮运行已经结束；</li>
 *   <li>所属副驾档案已注销，或这轮运行没有目标归属。</li>
 * </ol>
 */
public record Admission(
        // 放行时在手的本轮运行（不放行时为空）
        AssistantPlanRunEntity run,
        // 放行时解好的目标上下文（不放行时为空）
        AssistantGoalContext context,
        // 不放行的原因；为空表示放行
        String reason
) {

    /**
     * The reason alone decides admission; the run and context are not checked here, because
     * admit() only fills them on the success path.
     */
    public boolean admitted() {
        return reason == null;
    }

    /**
     * 准入自检。
     *
     * @param runId 当前会话携带的运行 ID；为空意味着调用方不是规划任务
     * @return 放行则带着 run / context；否则只带原因 reason
     */
    public static Admission admit(String runId, IAssistantPlanService planService,
                                  IAssistantProfileService profileService,
                                  IAssistantGoalService goalService) {
        // trimToNull makes whitespace-only IDs such as "  " count as missing, and the trimmed ID
        // is what the lookup and the error text use.
        String id = StrUtil.trimToNull(runId);
        if (id == null) {
            return new Admission(null, null,
                    "本工具只在「AI 副驾的规划任务」里可用，当前会话不是那种任务，本次提交没有落库。"
            );
        }
        AssistantPlanRunEntity run = planService.findByRunId(id);
        if (run == null) {
            return new Admission(null, null, "找不到本轮规划运行（" + id + "），本次提交没有落库；");
        }
        // A finished run is refused before its profile is loaded, so no profile or goal lookup
        // happens for terminal runs.
        if (AssistantRunStatus.isTerminal(run.getStatus())) {
            return new Admission(null, null, "本轮规划运行已经结束（状态 "
                    + run.getStatus() + "），本次提交没有落库。");
        }
        // The profile is found through the run's own assistantId, not through anything the caller
        // supplies.
        AssistantProfileEntity profile = profileService.findByAssistantId(run.getAssistantId());
        if (profile == null) {
            return new Admission(null, null, "本轮所属的副驾档案已注销，本次提交没有落库。");
        }
        AssistantGoalContext context = goalService.resolveContext(
                profile, run.getGoalId(), run.getGoalName());
        // resolveContext can return null for a run with no goal, and that becomes a refusal rather
        // than an error.
        if (context == null) {
            return new Admission(null, null, "本轮运行记录没有目标归属（那一条记录早于「副驾目标」上线），"
                    + "本次提交没有落库。");
        }
        // This is the only return with a null reason, so it is the only admitted result.
        return new Admission(run, context, null);
    }
}
