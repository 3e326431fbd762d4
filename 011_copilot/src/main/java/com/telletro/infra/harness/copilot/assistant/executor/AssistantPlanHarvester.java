/*
 * Polls unfinished plan runs, either for one account (optionally narrowed to an org) or for one
 * assistant, and moves each one to a terminal status based on its Agent task. Both entry points
 * select at most 20 non-terminal runs, oldest first, and hand them to harvest. harvest calls
 * harvestOne for each run and counts how many were settled. harvestOne reads the task status: a
 * completed task goes to complete, a failed or cancelled one is closed with a reason, and any
 * other state is closed only once the run is stale. complete either trusts counts already recorded
 * by the submit tool, or parses the latest round's answer text and lands items against the run's
 * goal.
 */
package com.telletro.infra.harness.copilot.assistant.executor;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.assistant.config.AssistantProperties;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantRunStatus;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantPlanRunMapper;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPlanOutput;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPlanOutputParser;
import com.telletro.infra.harness.copilot.assistant.support.AssistantRoundReader;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;
import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;
import com.telletro.infra.harness.copilot.persist.CopilotRoundPersistService;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AI 副驾规划收割器：把已经结束的 Agent 规划任务的结果取回，并为对应的运行记录收尾。
 *
 * 怎么收割：
 * 1. 本轮调用了提交工具（raw>0）→ 直接按已有计数结算完成；
 * 2. 没有提交 → 文本兜底通道开启时读本轮正文解析条目并按目标落库，否则如实收尾。
 *
 * 任务失败、被取消或运行超时，都会写终态并附上原因。
 */
@Component
public class AssistantPlanHarvester {

    private static final Logger log = LoggerFactory.getLogger(AssistantPlanHarvester.class);

    /** 任务状态里表示"任务已经不存在"的标题。 */
    private static final String TASK_NOT_FOUND_TITLE = "任务不存在";

    /** 单次扫描条数上限。 */
    private static final int BATCH_LIMIT = 20;

    /**
     * Provides the two settings this class reads: the stale threshold in minutes and the switch
     * for the text fallback channel.
     */
    @Autowired
    private AssistantProperties assistantProperties;

    @Autowired
    private OrgIsolationSupport orgIsolation;

    @Autowired
    private AssistantPlanRunMapper planRunMapper;

    @Autowired
    private IAssistantPlanService planService;

    @Autowired
    private IAssistantProfileService profileService;

    @Autowired
    private IAssistantGoalService goalService;

    @Autowired
    private ICopilotTaskService copilotTaskService;

    /**
     * Source of the persisted round transcripts that readRoundAnswer uses to recover the final
     * answer text.
     */
    @Autowired
    private CopilotRoundPersistService roundPersistService;

    /**
     * 收割某个用户名下还没结束的 Agent 规划运行（最多 {@link #BATCH_LIMIT} 条），把结果落库。
     * 单条失败不影响其他条。返回本次推进到终态的数量。
     */
    public int harvestForAccount(Long orgId, String accountId) {
        if (StrUtil.isBlank(accountId)) {
            return 0;
        }
        // Sorting oldest first and capping at BATCH_LIMIT means a large backlog drains across
        // repeated calls rather than in one pass, and the oldest runs go first.
        LambdaQueryWrapper<AssistantPlanRunEntity> query = new LambdaQueryWrapper<AssistantPlanRunEntity>()
                .eq(AssistantPlanRunEntity::getAccountId, accountId)
                .notIn(AssistantPlanRunEntity::getStatus, AssistantRunStatus.TERMINAL)
                .orderByAsc(AssistantPlanRunEntity::getAddTime)
                .last("limit " + BATCH_LIMIT);
        // The org filter is added only when isolation is enabled and an org id is present;
        // otherwise every non-terminal run of the account matches.
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantPlanRunEntity::getOrgId, orgId);
        }
        return harvest(planRunMapper.selectList(query));
    }

    /**
     * 收割某个副驾名下还没结束的 Agent 规划运行（最多 {@link #BATCH_LIMIT} 条）。
     * 与 {@link #harvestForAccount} 同一套处理；单条失败不影响其他条。返回本次推进到终态的数量。
     */
    public int harvestAssistant(String assistantId) {
        if (StrUtil.isBlank(assistantId)) {
            return 0;
        }
        LambdaQueryWrapper<AssistantPlanRunEntity> query = new LambdaQueryWrapper<AssistantPlanRunEntity>()
                .eq(AssistantPlanRunEntity::getAssistantId, assistantId.trim())
                .notIn(AssistantPlanRunEntity::getStatus, AssistantRunStatus.TERMINAL)
                .orderByAsc(AssistantPlanRunEntity::getAddTime)
                .last("limit " + BATCH_LIMIT);
        return harvest(planRunMapper.selectList(query));
    }

    /** 收割一批未结束的运行，单条失败只记日志、不影响其他条；返回本轮推进到终态的数量。 */
    private int harvest(List<AssistantPlanRunEntity> runs) {
        if (runs == null || runs.isEmpty()) {
            return 0;
        }
        int settled = 0;
        for (AssistantPlanRunEntity run : runs) {
            try {
                if (harvestOne(run)) {
                    settled++;
                }
            } catch (Exception e) {
                // Only the message is logged. The run is not counted as settled, so one bad run
                // cannot stop the rest of the batch.
                log.warn("[Assistant] 收割一次规划运行失败: runId={}, taskId={}, error={}",
                        run.getRunId(), run.getTaskId(), e.getMessage());
            }
        }
        // Logs only when something settled, so scans that find nothing to do stay quiet.
        if (settled > 0) {
            log.info("[Assistant] 收割完成: 处理未结束运行 {} 条中的 {} 条", runs.size(), settled);
        }
        return settled;
    }

    /**
     * 收割一条运行。返回 true 表示它已经推进到终态；仍需继续等待的返回 false。
     */
    private boolean harvestOne(AssistantPlanRunEntity run) {
        // trimToNull makes a blank task id count as missing. Such a run waits until it is stale
        // and is then failed with zero counts, because no task exists to query.
        String taskId = StrUtil.trimToNull(run.getTaskId());
        if (taskId == null) {
            if (isStale(run)) {
                planService.finishRun(run.getRunId(), "failed",
                        "这一轮没能启动（没有对应的 Agent 任务），请点「重新规划」再跑一次", 0, 0, 0);
                return true;
            }
            return false;
        }

        CopilotTaskStatusDto task = copilotTaskService.getTaskStatus(taskId);
        // A null DTO gives a null status. That matches neither terminal branch below, so the run
        // falls through to the stale check.
        CopilotTaskStatus status = task == null ? null : task.getStatus();

        if (status == CopilotTaskStatus.COMPLETED) {
            return complete(run, taskId);
        }

        // 任务已经失败 / 被取消 → 把原因直接写进结论。
        if (status == CopilotTaskStatus.FAILED || status == CopilotTaskStatus.CANCELLED) {
            // The reason is chosen by the task title. A failed task titled as not found gets the
            // cleaned-up wording, and any other failed or cancelled task reports its status.
            String reason = isNotFound(task)
                    ? "找不到那次 Agent 任务（" + taskId + "）：它可能已被清理，或创建后立即失败"
                    : "Agent 任务没有跑成（状态 " + status + "）：可以跳进那次会话看它卡在哪一步";
            planService.finishRun(run.getRunId(), "failed", reason, null, null, null);
            return true;
        }

        // 仍在运行中：超过阈值未收敛才放弃，给用户一个可重试的收口，而不是永远停在加载中。
        if (isStale(run)) {
            // A run that is still running but stale is failed. The note says the Agent task itself
            // may still be running.
            planService.finishRun(run.getRunId(), "failed", "超过 "
                    + assistantProperties.getStaleAfterMinutes()
                    + " 分钟仍未结束，已按超时收口（Agent 任务 " + taskId + " 可能仍在运行）", null, null, null);
            return true;
        }
        return false;
    }

    /**
     * 任务已经完成时的结算。
     *
     * 1. raw>0 → 条目已经由提交工具落库，这里只按已有计数写结论；
     * 2. raw=0 → 文本兜底通道开启时解析本轮正文并按目标落库，否则如实收尾。
     */
    private boolean complete(AssistantPlanRunEntity run, String taskId) {
        // The run is re-read by id so that counts written after the batch was selected, such as
        // those from the submit tool, are seen. If the re-read returns null, the selected snapshot
        // is used instead.
        AssistantPlanRunEntity state = planService.findByRunId(run.getRunId());
        if (state == null) {
            state = run;
        }
        // A positive raw count means items went through the submit tool, so the tool-channel note
        // is written from the stored counts and nothing is parsed.
        if (nonNegative(state.getRawCount()) > 0) {
            planService.finishRun(run.getRunId(), "completed",
                    toolNote(nonNegative(state.getRawCount()), nonNegative(state.getDedupCount()),
                            nonNegative(state.getLandedCount())),
                    null, null, null);
            return true;
        }
        if (!assistantProperties.isTextFallbackEnabled()) {
            // 文本兜底通道已关闭：不从正文解析条目落库，只写明本轮没有交条目。
            planService.finishRun(run.getRunId(), "completed",
                    "那次 Agent 任务已完成，但本轮没有任何条目经提交工具落库，"
                            + "而文本兜底通道已关闭（telletro.assistant.text-fallback-enabled=false）："
                            + "可以看那次会话 " + taskId, null, null, null);
            return true;
        }
        // 兜底只认本轮终答：最新一轮留痕里的正文。
        String answer = readRoundAnswer(taskId);
        if (answer == null) {
            planService.finishRun(run.getRunId(), "completed",
                    "本轮没有调用提交工具，且读不到那一轮的正文：轮次留痕没有开启或这一轮没有落库"
                            + "（需要到全局配置里确认 copilot 的轮次留痕），本轮没有任何条目上屏",
                    null, null, null);
            return true;
        }

        AssistantPlanOutput output = AssistantPlanOutputParser.parse(answer);
        AssistantProfileEntity profile = profileService.findByAssistantId(run.getAssistantId());
        // Without a profile, no goal context can be resolved. The raw count is still recorded
        // before the run is closed, and the status here is failed rather than completed.
        if (profile == null) {
            // 产出没有落库，但 rawCount 仍要计入。
            planService.addRunCounts(run.getRunId(), output.rawCount(), 0, 0);
            planService.finishRun(run.getRunId(), "failed",
                    "副驾档案已注销，这一轮的产出没有落库（Agent 任务 " + taskId + " 仍可查看）", null, null, null);
            return true;
        }
        AssistantGoalContext context = goalService.resolveContext(
                profile, run.getGoalId(), run.getGoalName());
        // Landing needs a goal context because dedup and item limits are computed per goal.
        // Without one, only the raw count is recorded and the run still completes.
        if (context == null) {
            // 没有目标归属就无法落库：仍按 completed 收尾，在结论里写明原因与查看路径；rawCount 仍计数。
            planService.addRunCounts(run.getRunId(), output.rawCount(), 0, 0);
            planService.finishRun(run.getRunId(), "completed",
                    "本轮产出没有落库：那一条运行记录上没有目标归属（它早于「副驾目标」上线），"
                            + "而同指纹判重与条数上限都要按目标算（可以看那次会话 " + taskId + " 的原文）",
                    null, null, null);
            return true;
        }
        // The parse failure is checked after profile and goal resolution, so every early exit
        // still records the parsed raw count.
        if (output.failure() != null) {
            // 正文解析不出结构：只计 rawCount，并把解析失败原因写进结论。
            planService.addRunCounts(run.getRunId(), output.rawCount(), 0, 0);
            planService.finishRun(run.getRunId(), "completed",
                    "本轮没有调用提交工具，文本兜底也读不出结构：" + output.failure()
                            + "（可以看那次会话 " + taskId + " 的原文）",
                    null, null, null);
            return true;
        }

        // Items are landed first, then the dedup and landed counts returned by landItems are
        // added, and only then is the run finished. This way the final note and the counts
        // describe the same landing.
        IAssistantPlanService.LandResult landed = planService.landItems(
                context, run.getRunId(), taskId, run.getPlanDate(), output.drafts());
        planService.addRunCounts(run.getRunId(), output.rawCount(), landed.dedup(), landed.landed());
        planService.finishRun(run.getRunId(), "completed", fallbackNote(output, landed), null, null, null);
        return true;
    }

    /**
     * 读取本轮终答文本：轮次留痕里最新一轮的正文。
     * 留痕未就绪或本轮未落行 → null（调用方按"本轮没有产出"如实收口）。
     */
    private String readRoundAnswer(String taskId) {
        if (!roundPersistService.isReady()) {
            return null;
        }
        // A max round number of zero or less means no round was persisted for this task, so there
        // is nothing to read.
        int lastRound = roundPersistService.maxRoundNo(taskId);
        if (lastRound <= 0) {
            return null;
        }
        return AssistantRoundReader.readAnswer(roundPersistService.loadRound(taskId, lastRound));
    }

    /** 提交工具通道的结算文案。 */
    private String toolNote(int raw, int dedup, int landed) {
        // Example: raw 5, dedup 3, landed 0 gives the second message, which says 5 were submitted
        // but none were newly shown and 3 remained after dedup.
        if (landed > 0) {
            return "本轮经提交工具交了 " + raw + " 条，新增上屏 " + landed + " 条";
        }
        return "本轮经提交工具交了 " + raw + " 条，但一条也没新增上屏（去重后剩 " + dedup
                + " 条，多因同结论条目已存在或本轮名额已满）；逐条原因在那次会话的提交回执里";
    }

    /** 文本兜底通道的结算文案：模型说明、落库说明与兜底注记。 */
    private String fallbackNote(AssistantPlanOutput output, IAssistantPlanService.LandResult landed) {
        StringBuilder sb = new StringBuilder();
        // Model notes are joined with the Chinese semicolon and ended with a full stop. For
        // example, notes a and b become "a；b。", followed by the landing note if it is not blank.
        if (!output.notes().isEmpty()) {
            sb.append(String.join("；", output.notes())).append("。");
        }
        if (landed.note() != null && !landed.note().isBlank()) {
            sb.append(landed.note());
        }
        // The empty-array message is used only when there are no notes, no landing note and a raw
        // count of zero. The fallback-channel suffix is always appended.
        if (sb.isEmpty() && output.rawCount() == 0) {
            sb.append("本轮模型只回了正文、没提交条目，且正文里的数组为空（今天没有需要你决策的事）");
        }
        sb.append("（本轮走的是文本兜底通道：模型没调用提交工具）");
        return sb.toString();
    }

    /** 计数为 null 或负数时统一按 0 处理。 */
    private int nonNegative(Integer value) {
        // Example: null becomes 0, -3 becomes 0, and 4 stays 4. Bad stored counts therefore cannot
        // make a note negative or send complete down the tool-channel path.
        return value == null ? 0 : Math.max(value, 0);
    }

    /** 判断一条运行是否已经超过可接受的最长等待时间。 */
    private boolean isStale(AssistantPlanRunEntity run) {
        // Age is measured from addTime, falling back to updateTime only when addTime is missing.
        Date since = run.getAddTime() != null ? run.getAddTime() : run.getUpdateTime();
        if (since == null) {
            // 没有时间戳就没有判断超时的依据，暂不判定超时，只打日志。
            log.debug("[Assistant] 运行记录没有时间戳，暂不判定超时: runId={}", run.getRunId());
            return false;
        }
        // The threshold is floored at one minute, so a zero or negative setting becomes 60,000 ms.
        // A setting of 30 gives 1,800,000 ms, and a run added 31 minutes ago is stale.
        long limitMillis = Math.max(assistantProperties.getStaleAfterMinutes(), 1) * 60_000L;
        return System.currentTimeMillis() - since.getTime() > limitMillis;
    }

    /** 按任务标题判断"任务不存在"。 */
    private boolean isNotFound(CopilotTaskStatusDto task) {
        // The title is trimmed before comparison, and a null task never counts as not found.
        return task != null && TASK_NOT_FOUND_TITLE.equals(StrUtil.trim(task.getTitle()));
    }

}
