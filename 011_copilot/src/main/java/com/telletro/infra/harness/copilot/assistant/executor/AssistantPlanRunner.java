/*
 * Runs one planning round for an assistant goal and hands it to a Copilot agent task. Scheduled
 * jobs, the manual run action and the startup catch-up all converge on fire. fire checks the
 * module switch and harvests earlier results for the assistant. It then gates on goal and profile
 * enablement and, except for manual triggers, on quiet hours, recording a skip for each block.
 * Only after planService.claimRun returns a run record does submit build and create the task;
 * every creation failure closes that run as failed before rethrowing, and success marks it running
 * with the task ID.
 */
package com.telletro.infra.harness.copilot.assistant.executor;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.assistant.config.AssistantProperties;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantQuestionService;
import com.telletro.infra.harness.copilot.assistant.support.AssistantCapability;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPrompt;
import com.telletro.infra.harness.copilot.assistant.support.AssistantQuietHours;
import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;
import com.telletro.infra.harness.copilot.enums.CopilotTaskSource;
import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;
import com.telletro.infra.harness.copilot.service.CopilotQuotaRejectException;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 副驾规划执行 - 按目标跑一轮规划，把规划交给 Agent 任务执行。
 *
 * <p>三个入口都汇到 {@link #fire}：</p>
 *
 * <ul>
 *   <li><b>{@link #fireFromJob}</b> - 定时任务触发，按 {@code payload_json} 定位档案与目标</li>
 *   <li><b>{@link #fireNow}</b> - 目标页"立即执行"，{@code triggerType} 记为 {@code manual}</li>
 *   <li><b>fire-on-start 补跑</b> - 启动后由 {@link AssistantStartupFireRunner} 触发</li>
 * </ul>
 *
 * <p>模块总开关优先级最高；目标或副驾停用、免打扰时段内的非手动触发都只记一条跳过。</p>
 */
@Slf4j
@Component
public class AssistantPlanRunner {

    private static final String SKIP_PROFILE_DISABLED = "副驾已停用，名下所有目标都不会自动规划；启用副驾后才会按各目标的节奏跑";
    /**
     * The goal name is filled in through String.format in fire.
     */
    private static final String SKIP_GOAL_DISABLED = "目标「%s」已停用，本轮未执行；在目标清单里重新启用后才会按它的节奏跑";
    private static final String SKIP_NO_GOAL = "这条定时任务没有写明要跑哪个目标，本轮未执行：请到副驾目标页重新保存一次对应目标（保存会重写任务的归属信息）";
    /**
     * The placeholder receives the ID of a created task whose status came back FAILED; only submit
     * uses it.
     */
    private static final String FAIL_NOT_ADMITTED = "这次规划没有获准执行（系统正在关闭，或并发 Agent 任务已满）：稍后点「重新规划」再跑一次；Agent 任务 %s";
    private static final String FAIL_NO_RESULT = "创建 Agent 规划任务没有返回结果，本轮未执行，请重新规划";

    @Autowired
    private AssistantProperties assistantProperties;

    @Autowired
    private IAssistantProfileService profileService;

    @Autowired
    private IAssistantGoalService goalService;

    @Autowired
    private IAssistantPlanService planService;

    @Autowired
    private IAssistantQuestionService questionService;

    @Autowired
    private ICopilotTaskService copilotTaskService;

    @Autowired
    private AssistantPlanHarvester harvester;

    /**
     * 由定时任务触发：从任务实例的 payload 里找出本轮归属的档案与目标。
     *
     * @param job 到点的任务实例
     * @return 本轮交出的 Agent 任务 ID；本轮被挡掉返回 null
     */
    public String fireFromJob(ScheduledJobInstanceDto job) {
        // readPayloadValue yields null for a blank payload, unparsable JSON, a missing key or a
        // whitespace-only value, so each of these ends in this exception rather than in a skip
        // record.
        String assistantId = readPayloadValue(job.getPayloadJson(), "assistantId");
        if (StrUtil.isBlank(assistantId)) {
            throw new IllegalArgumentException("副驾影子任务的 payload_json 里没有 assistantId，无法确定要跑哪一份档案，请到副驾目标页重新保存一次该目标");
        }
        AssistantProfileEntity profile = profileService.findByAssistantId(assistantId);
        if (profile == null) {
            throw new IllegalStateException("副驾档案 " + assistantId + " 已经不存在，但它的影子任务还在触发："
                    + "注销副驾时会连带删除名下目标与这些任务，请检查这条任务是不是被单独建过");
        }
        // A job fired by hand from the scheduler counts as manual, which later bypasses quiet
        // hours and tags the task source as HUMAN.
        String triggerType = job.isManualFired() ? "manual" : "scheduled";
        // Without a fire time the current moment is used, and this moment decides the plan date.
        Date at = job.getFireTime() == null ? new Date() : job.getFireTime();

        String goalId = readPayloadValue(job.getPayloadJson(), "goalId");
        if (StrUtil.isBlank(goalId)) {
            // 任务存在但不知道要跑哪个目标：记一条跳过，而不是默默不执行。
            log.warn("[Assistant] 影子任务缺 goalId，本轮不执行: jobId={}, assistantId={}", job.getJobId(), assistantId);
            // There is no goal to build a context from, so the skip is filed against the profile
            // alone.
            planService.recordSkipWithoutGoal(profile, planDateOf(at), triggerType, job.getJobId(), SKIP_NO_GOAL);
            return null;
        }
        AssistantGoalEntity goal = goalService.findByGoalId(goalId);
        if (goal == null) {
            throw new IllegalStateException("副驾目标 " + goalId + " 已经不存在，但它名下的影子任务还在触发："
                    + "停用与删除目标都会同步这条任务，请检查它在定时任务页是不是被单独改过");
        }
        return fire(AssistantGoalContext.of(profile, goal), triggerType, job.getJobId(), at);
    }

    /**
     * "立即执行"进入的手动规划，同样走 {@link #fire}；手动触发不受免打扰时段限制。
     */
    public String fireNow(AssistantProfileEntity profile, AssistantGoalEntity goal) {
        // No job instance exists here, so the run and the task carry no scheduled job ID.
        return fire(AssistantGoalContext.of(profile, goal), "manual", null, new Date());
    }

    /**
     * 跑一轮规划：依次检查总开关、目标与副驾是否启用、免打扰时段，认领本轮后交出 Agent 任务。
     *
     * @return 交出的 Agent 任务 ID；本轮被挡掉或未认领到返回 null
     */
    public String fire(AssistantGoalContext context, String triggerType, String scheduledJobId, Date fireTime) {
        if (StrUtil.isBlank(context.assistantId())) {
            throw new IllegalStateException("副驾档案上没有 assistant_id，无法确定这一轮归属谁（档案行是脏数据，请注销后重新开通副驾）");
        }
        // The startup runner passes null, so its rounds are timed at the moment fire runs.
        Date at = fireTime == null ? new Date() : fireTime;
        // Quiet hours are compared against this wall-clock time in the JVM default zone, the same
        // zone planDateOf uses for the date.
        LocalTime clock = at.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
        String planDate = planDateOf(at);
        // Only the literal manual bypasses quiet hours; scheduled and fire_on_start do not.
        boolean manual = "manual".equals(triggerType);

        // This check returns before harvesting or recording anything, so a disabled module leaves
        // no skip rows behind.
        if (!assistantProperties.isEnabled()) {
            log.info("[Assistant] 模块总开关已关闭（telletro.assistant.enabled=false），本轮未执行: assistantId={}, goalId={}, trigger={}",
                    context.assistantId(), context.goalId(), triggerType);
            return null;
        }
        // 先收取该副驾此前的规划结果，再判断本轮是否执行。
        harvester.harvestAssistant(context.assistantId());

        // Harvesting has already run, so disabled goals and profiles still get earlier results
        // collected. The goal is checked before the profile, so when both are off the recorded
        // reason names the goal.
        if (!context.goalEnabled()) {
            planService.recordSkip(context, planDate, triggerType, scheduledJobId,
                    String.format(SKIP_GOAL_DISABLED, context.goalName()));
            return null;
        }
        if (!context.profileEnabled()) {
            planService.recordSkip(context, planDate, triggerType, scheduledJobId, SKIP_PROFILE_DISABLED);
            return null;
        }
        // 手动触发不受免打扰时段限制。
        if (!manual && AssistantQuietHours.inQuietPeriod(context.quietHours(), clock)) {
            // The trimmed quietHours text only feeds this message; the check above receives the
            // value untrimmed.
            planService.recordSkip(context, planDate, triggerType, scheduledJobId,
                    "现在是免打扰时段 " + context.quietHours().trim() + "，本轮未执行");
            return null;
        }

        // 先认领本轮再交出任务；认领不到就不再交出。
        AssistantPlanRunEntity run = planService.claimRun(context, planDate, triggerType, scheduledJobId);
        // A null claim means no run record was issued for this round, so nothing is recorded or
        // submitted and the caller gets null, just as for any other block.
        if (run == null) {
            return null;
        }
        // submit may throw after closing the run as failed, and in that case this log line is
        // skipped and the exception reaches fire's caller.
        String taskId = submit(context, run, planDate, triggerType, scheduledJobId);
        log.info("[Assistant] 本轮规划已交出 Agent 任务: runId={}, assistantId={}, goalId={}, taskId={}, trigger={}",
                run.getRunId(), context.assistantId(), context.goalId(), taskId, triggerType);
        return taskId;
    }

    /**
     * 创建失败也要把本轮收口为失败，避免留下一直处于"运行中"的记录。
     */
    private String submit(AssistantGoalContext context, AssistantPlanRunEntity run, String planDate,
                          String triggerType, String scheduledJobId) {
        CopilotTaskStatusDto created;
        try {
            created = copilotTaskService.createTask(buildTask(context, run, planDate, triggerType, scheduledJobId));
        } catch (CopilotQuotaRejectException e) {
            // 配额拒绝：直接记下拒绝原因后上抛
            planService.finishRun(run.getRunId(), "failed", e.getMessage(), 0, 0, 0);
            // The quota rejection message is stored unchanged as the failure reason, with zero
            // counts, and the original exception still propagates.
            throw e;
        } catch (RuntimeException e) {
            planService.finishRun(run.getRunId(), "failed",
                    "创建 Agent 规划任务失败：" + StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()), 0, 0, 0);
            throw e;
        }
        // 没有返回任务，或任务未获准执行，都按本轮失败处理
        if (created == null || StrUtil.isBlank(created.getTaskId())) {
            planService.finishRun(run.getRunId(), "failed",
                    FAIL_NO_RESULT, 0, 0, 0);
            throw new IllegalStateException(FAIL_NO_RESULT);
        }
        // A task can be created yet already be FAILED; it has an ID but will not run, so the round
        // closes as failed with that ID in the reason.
        if (created.getStatus() == CopilotTaskStatus.FAILED) {
            String reason = String.format(FAIL_NOT_ADMITTED, created.getTaskId());
            planService.finishRun(run.getRunId(), "failed", reason, 0, 0, 0);
            throw new IllegalStateException(reason);
        }
        // Reached only with a non-blank ID and a status other than FAILED, so a run marked running
        // always has a task ID.
        planService.markRunning(run.getRunId(), created.getTaskId());
        return created.getTaskId();
    }

    private CopilotCreateTaskDto buildTask(AssistantGoalContext context, AssistantPlanRunEntity run, String planDate,
                                           String triggerType, String scheduledJobId) {
        CopilotCreateTaskDto dto = new CopilotCreateTaskDto();
        // The item and question limits are read fresh for each round from the plan and question
        // services, and the text-fallback flag comes from the module properties.
        dto.setUserMessage(AssistantPrompt.renderPlanInput(context.instruction(), planDate,
                planService.roundItemLimit(context), questionService.roundQuestionLimit(),
                assistantProperties.isTextFallbackEnabled()));
        dto.setSystemPrompt(AssistantPrompt.renderSystemPrompt(context.personaPrompt()));
        dto.setAssistantRunId(run.getRunId());
        // Capabilities from the goal's config JSON are applied to the same DTO after both prompts
        // and the run ID are set.
        AssistantCapability.apply(context.configJson(), dto);
        // Trace: manual gives HUMAN, while scheduled and fire_on_start both give SCHEDULED.
        dto.setSource("manual".equals(triggerType)
                ? CopilotTaskSource.HUMAN : CopilotTaskSource.SCHEDULED);
        dto.setUserId(context.accountId());
        dto.setOrgId(context.orgId());
        dto.setOperatorId(context.operatorId());
        // 非定时触发时没有任务实例，这里为空
        dto.setScheduledJobId(StrUtil.trimToNull(scheduledJobId));
        return dto;
    }

    private String readPayloadValue(String payloadJson, String key) {
        if (StrUtil.isBlank(payloadJson)) {
            return null;
        }
        try {
            JSONObject payload = JSONUtil.parseObj(payloadJson);
            return StrUtil.trimToNull(payload.getStr(key));
        } catch (Exception e) {
            log.warn("[Assistant] 影子任务 payload_json 解析失败，无法取到 {}: error={}", key, e.getMessage());
            return null;
        }
    }

    private String planDateOf(Date at) {
        // LocalDate.toString gives ISO year-month-day text, so all fires on the same local day
        // share one plan date.
        return at.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

}
