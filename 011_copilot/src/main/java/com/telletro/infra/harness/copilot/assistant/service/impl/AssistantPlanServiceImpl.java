/*
 * Tracks each planning run of an assistant goal, stores the model's draft suggestions as plan
 * items with dedup and caps, serves the daily view, history and stats, and applies the user's
 * adopt or ignore action. A run row is claimed by claimRun, or written directly as skipped by
 * insertSkip. markRunning then moves it to running, addRunCounts may add funnel increments, and
 * finishRun closes it once; later calls that hit a terminal row change nothing. landItems runs
 * between those calls and writes plan items keyed by fingerprint. The read methods build their
 * results from the same run and item tables, scoped by account and, when org isolation is on, by
 * org.
 */
package com.telletro.infra.harness.copilot.assistant.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.assistant.config.AssistantProperties;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantDailyRunStat;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanItemDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanQueryDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanViewDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantRunDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanItemEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantPlanStatus;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantRunStatus;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantRunTrigger;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantGoalMapper;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantPlanItemMapper;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantPlanRunMapper;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantProfileMapper;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.assistant.support.AssistantCapability;
import com.telletro.infra.harness.copilot.assistant.support.AssistantFingerprint;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPlanDraft;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPrompt;
import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;
import com.telletro.infra.harness.copilot.dto.StatsBlock;
import com.telletro.infra.harness.copilot.enums.CopilotTaskSource;
import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 副驾规划服务实现：负责产出结果的落库编排与去重，以及规划运行记录的收口。
 *
 * <p>落库流水（每条 draft 依次过关）：</p>
 * <ol>
 *   <li>算指纹 — 不合法的丢弃；</li>
 *   <li>忽略黑名单 — 近期被忽略过的同结论，跳过不重提（不计入 dedup 分母）；</li>
 *   <li>查指纹 — 已落过同一件事则原地刷新论据（updated++）；</li>
 *   <li>全局待处理上限 — 未处置条目累计达上限则本轮不再新建；</li>
 *   <li>单次新建上限 — 上限内落 pending（landed++），超出的截断；并发下指纹撞键
 *       转成刷新（updated++）。</li>
 * </ol>
 *
 * <p>待处理计数取该账号实际未处置条数 {@link #countOpenItems}，上界为 {@code max-open-items}；
 * 单次新建再受 {@code max-items-per-run} 与目标自身上限限制。</p>
 *
 * @see IAssistantPlanService
 */
@Slf4j
@Service
public class AssistantPlanServiceImpl extends IBaseServiceImpl<AssistantPlanItemEntity, AssistantPlanItemMapper>
        implements IAssistantPlanService {

    /**
     * Run ids are this prefix followed by a snowflake id string, built in newRun. markRunning,
     * finishRun, addRunCounts and findByRunId all match on this value.
     */
    private static final String RUN_ID_PREFIX = "arun_";

    /**
     * Plan item ids are this prefix plus a snowflake id string, set in insert. requireMineItem and
     * the item DTO use this value, not the numeric primary key.
     */
    private static final String ITEM_ID_PREFIX = "apl_";

    /** 忽略黑名单回溯天数：近期被忽略过的事，不再重提 */
    private static final int IGNORED_SUPPRESS_DAYS = 7;

    /** 运行记录失败原因/跳过原因落库上限 */
    private static final int REASON_MAX = 512;

    /** 运行历史单次查询上限：避免无界扫描 */
    private static final int RUNS_MAX_LIMIT = 50;

    /** 待办分页默认/最大页大小：防止超大页在内存里拼接巨量 DTO */
    private static final int PAGE_SIZE_DEFAULT = 20;
    /**
     * A requested page size of 500 is cut to 100 in pageItems; a missing or zero size falls back
     * to PAGE_SIZE_DEFAULT.
     */
    private static final int PAGE_SIZE_MAX = 100;

    /** 空态说明：暂未开通副驾 */
    private static final String NOTE_NO_PROFILE = "你还没有开通副驾，以下是历史规划条目";

    /** 空态说明：已开通但没有目标 */
    private static final String NOTE_NO_GOAL = "副驾还没有目标：它不知道该看什么，所以什么都不会跑。先建一个目标（例如「盯住库存低于安全线的 SKU」）";

    /** 空态说明：副驾已停用——名下目标全体停摆 */
    private static final String NOTE_DISABLED = "副驾已停用，名下所有目标都不会自动规划；启用后才会按各目标的节奏跑";

    /** 空态说明：今天还没跑过 */
    private static final String NOTE_NOT_RUN_TODAY = "今天还没有一轮规划：可以在左侧选一个目标，点「立即跑一次」";

    /** 空态说明：正在跑 */
    private static final String NOTE_RUNNING = "副驾正在规划，稍后刷新就能看到结果";

    /**
     * Supplies the two caps read by landItems and roundItemLimit: the open-item ceiling per
     * account and the per-run creation ceiling.
     */
    @Autowired
    private AssistantProperties assistantProperties;

    /**
     * Queries add an org_id filter only when this reports enabled and the caller passed an org;
     * otherwise the account id alone scopes them.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * All run lifecycle writes go through this mapper. Each update carries a status guard in its
     * WHERE clause, so the order of calls from different threads cannot reopen a closed run.
     */
    @Autowired
    private AssistantPlanRunMapper planRunMapper;

    /**
     * Used by readProfile, which the view and adopt both depend on.
     */
    @Autowired
    private AssistantProfileMapper profileMapper;

    /**
     * Used only by countGoals, whose result decides whether view shows the no-goal note.
     */
    @Autowired
    private AssistantGoalMapper assistantGoalMapper;

    /** 采纳时创建的真实执行任务 */
    @Autowired
    private ICopilotTaskService copilotTaskService;

    /**
     * Returns the inserted pending run, or null when another caller already holds the same daily
     * claim key; callers must treat null as "do not run". Only triggers for which claimsDaily is
     * true get a dedupKey, so the unique-key guard applies only to them and other triggers insert
     * a fresh row on every call.
     */
    @Override
    public AssistantPlanRunEntity claimRun(AssistantGoalContext goal, String planDate, String triggerType,
                                           String scheduledJobId) {
        Assert.notNull(goal, "缺少（档案, 目标）上下文，无法记录本次规划运行");
        Assert.hasText(planDate, "缺少规划日期，无法记录本次规划运行");

        AssistantPlanRunEntity run = newRun(goal.profile(), goal.goalId(), goal.goalName(), planDate,
                triggerType, scheduledJobId);
        // A claim always starts as pending; markRunning moves it to running once a task id exists.
        run.setStatus("pending");
        // 每日认领型触发写 dedup_key：粒度是（副驾, 目标, 日期, 触发类型），唯一键硬挡并发/重复提交
        if (AssistantRunTrigger.claimsDaily(triggerType)) {
            run.setDedupKey(AssistantFingerprint.dailyClaimKey(
                    goal.assistantId(), goal.goalId(), planDate, triggerType));
        }
        try {
            planRunMapper.insert(run);
        } catch (DuplicateKeyException e) {
            // 该目标该日该触发已被认领：静默放弃本次开跑。刻意不补记跳过流水——
            // 原持有人的运行才是"正在跑"的事实
            log.info("本次启动触发没抢到当天该目标的锁，已放弃: assistantId={}, goalId={}, planDate={}, trigger={}",
                    goal.assistantId(), goal.goalId(), planDate, triggerType);
            return null;
        }
        log.info("副驾规划已开跑: runId={}, assistantId={}, goalId={}, planDate={}, trigger={}, jobId={}",
                run.getRunId(), goal.assistantId(), goal.goalId(), planDate, triggerType, scheduledJobId);
        return run;
    }

    /**
     * Delegates to insertSkip with the goal's profile, id and name. Returns false when the same
     * skip was already recorded for that goal, day and trigger.
     */
    @Override
    public boolean recordSkip(AssistantGoalContext goal, String planDate, String triggerType, String scheduledJobId,
                              String reason) {
        Assert.notNull(goal, "缺少（档案, 目标）上下文，无法记录跳过");
        return insertSkip(goal.profile(), goal.goalId(), goal.goalName(), planDate, triggerType, scheduledJobId, reason);
    }

    /**
     * Same as recordSkip, but passes a null goal id and name, for skips decided before any goal
     * applies.
     */
    @Override
    public boolean recordSkipWithoutGoal(AssistantProfileEntity profile, String planDate, String triggerType,
                                         String scheduledJobId, String reason) {
        Assert.notNull(profile, "缺少副驾档案，无法记录跳过");
        return insertSkip(profile, null, null, planDate, triggerType, scheduledJobId, reason);
    }

    /**
     * 已决跳过落一行 skipped 运行记录，附带每日认领键（触发类型加 {@code |skip} 后缀）。
     *
     * <p>该日该目标该触发已记过跳过则静默返回 false，不改写已有记录。</p>
     */
    private boolean insertSkip(AssistantProfileEntity profile, String goalId, String goalName, String planDate,
                               String triggerType, String scheduledJobId, String reason) {
        Assert.hasText(planDate, "缺少规划日期，无法记录跳过");
        AssistantPlanRunEntity run = newRun(profile, goalId, goalName, planDate, triggerType, scheduledJobId);
        // A skipped row is written already finished, with zero funnel counts and a finish time.
        // Because skipped is terminal, finishRun and addRunCounts never change it afterwards.
        run.setStatus("skipped");
        run.setFailReason(clip(reason));
        run.setRawCount(0);
        run.setDedupCount(0);
        run.setLandedCount(0);
        run.setFinishTime(new Date());
        run.setDedupKey(AssistantFingerprint.dailyClaimKey(
                profile.getAssistantId(), goalId, planDate, triggerType + "|skip"));
        try {
            planRunMapper.insert(run);
        } catch (DuplicateKeyException e) {
            // 当日已记过同一跳过：不报错
            return false;
        }
        log.info("副驾本轮按规则跳过: assistantId={}, goalId={}, planDate={}, trigger={}, reason={}",
                profile.getAssistantId(), goalId, planDate, triggerType, reason);
        return true;
    }

    /**
     * Blank ids make this a no-op. Both ids are trimmed before they are written and matched, so
     * surrounding whitespace from callers does not cause a miss.
     */
    @Override
    public void markRunning(String runId, String taskId) {
        if (StrUtil.isBlank(runId) || StrUtil.isBlank(taskId)) {
            return;
        }
        int updated = planRunMapper.update(null, new LambdaUpdateWrapper<AssistantPlanRunEntity>()
                .set(AssistantPlanRunEntity::getTaskId, taskId.trim())
                .set(AssistantPlanRunEntity::getStatus, "running")
                .set(BaseEntity::getUpdateTime, new Date())
                .eq(AssistantPlanRunEntity::getRunId, runId.trim())
                // 只推进未终态记录：已收口的终态记录不被晚到的运行标记改回 running
                .in(AssistantPlanRunEntity::getStatus, "pending", "running"));
        if (updated == 0) {
            // 运行记录已被收口或不存在：仅记日志，不打断正在跑的任务
            log.warn("标记运行中没命中任何行（运行记录可能已被收口）: runId={}, taskId={}", runId, taskId);
        }
    }

    /**
     * A null or blank failReason writes null and clears any earlier reason. A null count leaves
     * that column unchanged, and a negative count is stored as 0. Example: finishRun(id,
     * "completed", null, 12, null, -1) sets raw_count to 12, keeps dedup_count, and writes
     * landed_count 0.
     */
    @Override
    public void finishRun(String runId, String status, String failReason, Integer rawCount, Integer dedupCount,
                          Integer landedCount) {
        Assert.hasText(runId, "缺少运行记录ID，无法收口");
        // Passing pending or running here makes Assert throw IllegalArgumentException before any
        // write.
        Assert.isTrue(status != null && AssistantRunStatus.TERMINAL.contains(status),
                "运行收口只接受终态（completed/failed/skipped），当前: " + status);
        LambdaUpdateWrapper<AssistantPlanRunEntity> update = new LambdaUpdateWrapper<AssistantPlanRunEntity>()
                .set(AssistantPlanRunEntity::getStatus, status)
                .set(AssistantPlanRunEntity::getFinishTime, new Date())
                .set(BaseEntity::getUpdateTime, new Date())
                .set(AssistantPlanRunEntity::getFailReason, clip(failReason))
                .set(rawCount != null, AssistantPlanRunEntity::getRawCount, nonNegative(rawCount))
                .set(dedupCount != null, AssistantPlanRunEntity::getDedupCount, nonNegative(dedupCount))
                .set(landedCount != null, AssistantPlanRunEntity::getLandedCount, nonNegative(landedCount))
                .eq(AssistantPlanRunEntity::getRunId, runId.trim())
                // 终态只落一次：晚到的 finishRun 不改写已收口的记录
                .notIn(AssistantPlanRunEntity::getStatus, AssistantRunStatus.TERMINAL);
        planRunMapper.update(null, update);
    }

    /**
     * Each positive delta becomes its own SET fragment, and non-positive deltas are dropped one by
     * one. Example: deltas (5, 0, 2) produce raw_count + 5 and landed_count + 2 and leave
     * dedup_count alone; deltas (0, -1, 0) return before any update.
     */
    @Override
    public void addRunCounts(String runId, int rawDelta, int dedupDelta, int landedDelta) {
        // 把本次落库的漏斗增量累加到运行记录上
        Assert.hasText(runId, "缺少运行记录ID，无法累加漏斗计数");
        if (rawDelta <= 0 && dedupDelta <= 0 && landedDelta <= 0) {
            return;
        }
        LambdaUpdateWrapper<AssistantPlanRunEntity> update = new LambdaUpdateWrapper<AssistantPlanRunEntity>();
        // 累加走数据库原子自增，避免并发读改写丢计数
        if (rawDelta > 0) {
            // IFNULL makes a column that was never set count from 0, so a first increment of 5 on
            // a null raw_count stores 5. The spliced values are Java ints, so only digits enter
            // the SQL text.
            update.setSql("raw_count = IFNULL(raw_count, 0) + " + rawDelta);
        }
        if (dedupDelta > 0) {
            update.setSql("dedup_count = IFNULL(dedup_count, 0) + " + dedupDelta);
        }
        if (landedDelta > 0) {
            update.setSql("landed_count = IFNULL(landed_count, 0) + " + landedDelta);
        }
        update.set(BaseEntity::getUpdateTime, new Date())
                .eq(AssistantPlanRunEntity::getRunId, runId.trim())
                // 终态落定后的晚到累加不改写记录（与 finishRun 的 notIn 守卫同理）
                .notIn(AssistantPlanRunEntity::getStatus, AssistantRunStatus.TERMINAL);
        planRunMapper.update(null, update);
    }

    /**
     * Returns null for a blank id without a query; otherwise it matches the trimmed run id.
     */
    @Override
    public AssistantPlanRunEntity findByRunId(String runId) {
        if (StrUtil.isBlank(runId)) {
            return null;
        }
        return planRunMapper.selectOne(new LambdaQueryWrapper<AssistantPlanRunEntity>()
                .eq(AssistantPlanRunEntity::getRunId, runId.trim()));
    }

    /**
     * Returns dedup as the number of drafts that reached the fingerprint lookup, which includes
     * refreshed and truncated drafts but not rejected or suppressed ones. Example: perRun 3,
     * max-open-items 50 and 49 open items give backlogRoom 1. The first new draft lands; the
     * second new draft is truncated because landed 1 ≥ room 1; a draft matching an existing
     * fingerprint is still refreshed.
     */
    @Override
    public IAssistantPlanService.LandResult landItems(AssistantGoalContext goal, String runId, String taskId,
                                                       String planDate, List<AssistantPlanDraft> drafts) {
        Assert.notNull(goal, "缺少（档案, 目标）上下文，无法落规划条目");
        Assert.hasText(planDate, "缺少规划日期，无法落规划条目");
        // Null or empty drafts return zero counts and no note, before any query runs.
        if (drafts == null || drafts.isEmpty()) {
            return new IAssistantPlanService.LandResult(0, 0, 0, null);
        }

        // 单次上限 = min(目标自身 maxItemsPerPlan, 模块 max-items-per-run 天花板)，≥1
        int perRun = roundItemLimit(goal);
        // 全局待处理上限：未处置条目达到 max-open-items 后本轮不再新建
        int openCount = countOpenItems(goal.accountId());
        // Example: max-open-items 50 with 47 open items leaves room for 3. With 52 open items the
        // room clamps to 0 and backlogFull becomes true.
        int backlogRoom = Math.max(0, assistantProperties.getMaxOpenItems() - openCount);
        boolean backlogFull = backlogRoom <= 0;
        // Loaded once per call, so an item ignored while this loop runs does not affect the
        // current batch.
        Set<String> suppressed = suppressedTitles(goal.assistantId());
        int landed = 0;
        int updated = 0;
        int dedup = 0;
        int suppressedCount = 0;
        int truncated = 0;
        int rejected = 0;

        for (AssistantPlanDraft draft : drafts) {
            String fingerprint;
            try {
                // The fingerprint combines assistant, goal, plan date and title. The same title on
                // another plan date therefore gets a new fingerprint and is treated as a new item,
                // not a refresh.
                fingerprint = AssistantFingerprint.of(goal.assistantId(), goal.goalId(), planDate, draft.title());
            } catch (IllegalArgumentException e) {
                // 指纹要素有缺失——丢弃本条，不阻塞整批其他条目入库
                rejected++;
                log.warn("规划条目不合格已丢弃: assistantId={}, goalId={}, reason={}",
                        goal.assistantId(), goal.goalId(), e.getMessage());
                continue;
            }
            // The comparison uses titleKey, not the fingerprint. An item ignored under any goal of
            // this assistant within the look-back window suppresses a draft whose normalized title
            // matches.
            if (suppressed.contains(AssistantFingerprint.titleKey(draft.title()))) {
                // 近期已被忽略的同结论：不重提（不计入 dedup 分母，取舍见类注释）
                suppressedCount++;
                continue;
            }
            dedup++; // 进入判重的有效条目：dedup 占比的分母

            // A match is refreshed whatever its status. An item already adopted or ignored on this
            // plan date gets new evidence but keeps its status.
            AssistantPlanItemEntity existing = findByFingerprint(fingerprint);
            if (existing != null) {
                // 同一件事：刷新论据/置信度，不另起炉灶
                refresh(existing, draft);
                updated++;
                continue;
            }

            // This check comes after the existing-row lookup, so refreshes are never capped; only
            // new rows count against perRun and backlogRoom. The landed ≥ backlogRoom test stops
            // creation once this call alone would fill the remaining backlog.
            if (backlogFull || landed >= perRun || landed >= backlogRoom) {
                // 全局待处理已满或单次新建配额耗尽：截断
                truncated++;
                continue;
            }

            if (insert(goal, runId, taskId, planDate, draft, fingerprint)) {
                landed++;
            } else {
                // 指纹撞键：并发跑产出了同一件事——转成刷新而非丢弃
                AssistantPlanItemEntity raced = findByFingerprint(fingerprint);
                if (raced != null) {
                    refresh(raced, draft);
                    updated++;
                }
            }
        }

        // The note is derived only from the counters and is null when nothing was truncated or
        // suppressed and at least one row was created.
        String note = landNote(drafts.size(), landed, updated, suppressedCount, truncated, perRun,
                backlogFull || backlogRoom < perRun, openCount + landed);
        log.info("副驾一轮产出落库: assistantId={}, goalId={}, runId={}, 提出={}, 上屏={}, 刷新={}, 压制={}, 截断={}",
                goal.assistantId(), goal.goalId(), runId, drafts.size(), landed, updated, suppressedCount, truncated);
        return new IAssistantPlanService.LandResult(landed, dedup, updated, note);
    }

    /**
     * 落一条新规划条目。
     *
     * @return true=新建成功；false=指纹重复（并发抢先落库）
     */
    private boolean insert(AssistantGoalContext goal, String runId, String taskId, String planDate,
                           AssistantPlanDraft draft, String fingerprint) {
        // The entity is built from the goal context and the draft. Only the fingerprint ties it to
        // earlier rows.
        AssistantPlanItemEntity e = new AssistantPlanItemEntity();
        e.setPlanItemId(ITEM_ID_PREFIX + IdUtil.getSnowflakeNextIdStr());
        e.setRunId(runId);
        e.setTaskId(taskId);
        e.setAssistantId(goal.assistantId());
        e.setGoalId(goal.goalId());
        // Account, org and operator come from the goal context. countOpenItems, openItemsQuery and
        // requireMineItem all filter on accountId, so this value decides who sees and may act on
        // the item.
        e.setAccountId(goal.accountId());
        e.setOrgId(goal.orgId());
        e.setOperatorId(goal.operatorId());
        e.setPlanDate(planDate);
        e.setTitle(draft.title());
        e.setDetail(draft.detail());
        e.setUrgency(draft.urgency());
        e.setEvidence(draft.evidence());
        e.setDataSource(draft.dataSource());
        e.setConfidence(draft.confidence());
        e.setSuggestedAction(draft.suggestedAction());
        // New items always start as pending; only adopt and ignore move them to another status.
        e.setStatus("pending");
        e.setFingerprint(fingerprint);
        try {
            // save is inherited from IBaseServiceImpl. A fingerprint unique-key collision arrives
            // as Spring's DuplicateKeyException and becomes false, which sends landItems down its
            // refresh path.
            save(e);
            return true;
        } catch (DuplicateKeyException dupe) {
            log.info("同指纹条目已由另一轮抢先落库，本次转成更新: assistantId={}, goalId={}, planDate={}",
                    goal.assistantId(), goal.goalId(), planDate);
            return false;
        }
    }

    /** 刷新已存在条目的论据/置信度/建议，并更新更新时间（add_time 不动） */
    private void refresh(AssistantPlanItemEntity existing, AssistantPlanDraft draft) {
        // A text field is overwritten only when the draft's value is non-blank, and confidence
        // only when it is non-null, so a sparse redraft keeps earlier evidence. Status, title,
        // urgency, handled time and add time are never touched here.
        LambdaUpdateWrapper<AssistantPlanItemEntity> update = new LambdaUpdateWrapper<AssistantPlanItemEntity>()
                .set(StrUtil.isNotBlank(draft.detail()), AssistantPlanItemEntity::getDetail, draft.detail())
                .set(StrUtil.isNotBlank(draft.evidence()), AssistantPlanItemEntity::getEvidence, draft.evidence())
                .set(StrUtil.isNotBlank(draft.dataSource()), AssistantPlanItemEntity::getDataSource, draft.dataSource())
                .set(StrUtil.isNotBlank(draft.suggestedAction()), AssistantPlanItemEntity::getSuggestedAction,
                        draft.suggestedAction())
                .set(draft.confidence() != null, AssistantPlanItemEntity::getConfidence, draft.confidence())
                .set(BaseEntity::getUpdateTime, new Date())
                .eq(BaseEntity::getId, existing.getId());
        // Matches on the numeric primary key of the row found by findByFingerprint.
        getBaseMapper().update(null, update);
    }

    private AssistantPlanItemEntity findByFingerprint(String fingerprint) {
        // The lookup is not scoped by account or org, because the assistant id is already part of
        // the fingerprint.
        List<AssistantPlanItemEntity> rows = getBaseMapper().selectList(new LambdaQueryWrapper<AssistantPlanItemEntity>()
                .eq(AssistantPlanItemEntity::getFingerprint, fingerprint)
                .last("limit 1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 近 {@value #IGNORED_SUPPRESS_DAYS} 天被忽略条目的归一化标题集合 */
    private Set<String> suppressedTitles(String assistantId) {
        // plan_date is compared as text. ISO yyyy-MM-dd strings sort in date order, so ge keeps
        // plan dates from seven days before today onward. "Today" comes from LocalDate.now() in
        // the server's default zone.
        String from = LocalDate.now().minusDays(IGNORED_SUPPRESS_DAYS).toString();
        List<AssistantPlanItemEntity> ignored = getBaseMapper().selectList(new LambdaQueryWrapper<AssistantPlanItemEntity>()
                .select(AssistantPlanItemEntity::getTitle)
                .eq(AssistantPlanItemEntity::getAssistantId, assistantId)
                .eq(AssistantPlanItemEntity::getStatus, "ignored")
                .ge(AssistantPlanItemEntity::getPlanDate, from));
        Set<String> keys = new HashSet<>();
        for (AssistantPlanItemEntity row : ignored) {
            String key = AssistantFingerprint.titleKey(row.getTitle());
            // Titles whose normalized key is empty are skipped, so a blank title never suppresses
            // anything.
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * 该账号当前未处置（状态不在 {@link AssistantPlanStatus#RESOLVED} 中）的条目数，不限规划日期——
     * 全局待处理上限的计数口径。
     */
    private int countOpenItems(String accountId) {
        // A blank account yields 0. The backlog is then treated as empty, and only perRun limits
        // creation.
        if (StrUtil.isBlank(accountId)) {
            return 0;
        }
        long open = getBaseMapper().selectCount(new LambdaQueryWrapper<AssistantPlanItemEntity>()
                .eq(AssistantPlanItemEntity::getAccountId, accountId)
                .notIn(AssistantPlanItemEntity::getStatus, AssistantPlanStatus.RESOLVED));
        // selectCount returns a long; the clamp and cast give landItems a plain int for its
        // subtraction.
        return (int) Math.max(open, 0L);
    }

    /**
     * 单次新建条目封顶：模块 {@code max-items-per-run} 天花板之下叠加目标 {@code maxItemsPerPlan}。
     */
    @Override
    public int roundItemLimit(AssistantGoalContext goal) {
        // Examples: module cap 10 with own 3 gives 3, and own 20 gives 10. Own null or 0 gives 10.
        // Module cap 0 with own 5 gives min 0, which is raised to 1, so a run may always create at
        // least one item.
        int moduleMax = assistantProperties.getMaxItemsPerRun();
        Integer own = goal == null ? null : goal.maxItemsPerPlan();
        if (own != null && own > 0) {
            return Math.max(Math.min(own, moduleMax), 1);
        }
        return Math.max(moduleMax, 1);
    }

    /** 落库侧说明：有截断/压制时给一句人话，让上限不成黑盒 */
    private String landNote(int proposed, int landed, int updated, int suppressed, int truncated, int perRun,
                            boolean backlogFull, int openCount) {
        // The backlog-full sentence takes the place of the per-run sentence. The refresh-only
        // sentence appears only when no other sentence was added. Example: proposed 8, truncated
        // 3, perRun 5 with room in the backlog gives "模型提出 8 条，按单次上限 5 条截断了 3 条". The parts are
        // joined with "；".
        List<String> parts = new ArrayList<>();
        if (backlogFull && truncated > 0) {
            // 待处理积压满额：新建建议全部被卡在门外——明确说缘由
            parts.add("待处理条目已满（" + openCount + " 条）：先处理掉一些，这一轮的 " + truncated + " 条新建议没有上屏");
        } else if (truncated > 0) {
            parts.add("模型提出 " + proposed + " 条，按单次上限 " + perRun + " 条截断了 " + truncated + " 条");
        }
        if (suppressed > 0) {
            parts.add(suppressed + " 条因为你近期忽略过同结论的建议，没有再上屏");
        }
        if (parts.isEmpty() && updated > 0 && landed == 0) {
            parts.add("这一轮没有新结论，" + updated + " 条已有建议补充了新依据");
        }
        return parts.isEmpty() ? null : String.join("；", parts);
    }

    // ------------------------- 查询 -------------------------

    @Override
    public AssistantPlanViewDto view(Long orgId, String accountId, String planDate) {
        // A blank or badly shaped planDate falls back to today. A blank account returns a view
        // with only the date and opened=false, before any query runs.
        String date = resolvePlanDate(planDate);
        AssistantPlanViewDto view = new AssistantPlanViewDto();
        view.setPlanDate(date);

        if (StrUtil.isBlank(accountId)) {
            view.setOpened(false);
            return view;
        }

        AssistantProfileEntity profile = readProfile(orgId, accountId);
        view.setOpened(profile != null);
        if (profile != null) {
            view.setAssistantId(profile.getAssistantId());
            view.setAssistantName(profile.getAssistantName());
            // 形象
            view.setAvatarKey(profile.getAvatarKey());
            view.setAvatarUrl(profile.getAvatarUrl());
            // A null enabled flag counts as enabled; any value other than null or 1 counts as
            // disabled.
            view.setEnabled(profile.getEnabled() == null || profile.getEnabled() == 1);
            // The goal count includes disabled goals, so resolveNote's no-goal note appears only
            // when the assistant has no goals at all.
            view.setGoalCount(countGoals(orgId, profile.getAssistantId()));
        }

        // 待办：该规划日期下的未处置条目，按紧急度与时间排序
        List<AssistantPlanItemEntity> rows = getBaseMapper().selectList(openItemsQuery(orgId, accountId, date));
        rows.sort(itemOrder());
        view.setItems(rows.stream().map(this::toItemDto).toList());

        // 进行中的运行记录：有它就标记为规划中
        AssistantPlanRunEntity running = firstRun(unfinishedRunQuery(orgId, accountId));
        if (running != null) {
            view.setRunning(true);
            view.setRunningRunId(running.getRunId());
            view.setRunningTaskId(running.getTaskId());
            view.setRunningSince(running.getAddTime());
            view.setRunningGoalName(running.getGoalName()); // 多目标时区分是哪件事在跑
        }

        // 当日聚合：今日最新一轮的漏斗数字与失败原因
        AssistantPlanRunEntity latest = firstRun(todayRunQuery(orgId, accountId, date));
        if (latest != null) {
            view.setRawCount(latest.getRawCount());
            view.setDedupCount(latest.getDedupCount());
            view.setLandedCount(latest.getLandedCount());
        }

        // Computed last because it reads the items, running flag, enabled flag and goal count
        // already set on the view.
        view.setNote(resolveNote(view, profile, latest));
        return view;
    }

    @Override
    public IPage<AssistantPlanItemDto> pageItems(Long orgId, String accountId, AssistantPlanQueryDto dto) {
        // A missing or zero pageNum becomes 1. A pageSize of 500 becomes 100, and a missing or
        // zero pageSize becomes 20.
        AssistantPlanQueryDto query = dto == null ? new AssistantPlanQueryDto() : dto;
        int pageNum = (query.getPageNum() != null && query.getPageNum() >= 1) ? query.getPageNum() : 1;
        int pageSize = (query.getPageSize() != null && query.getPageSize() >= 1) ? Math.min(query.getPageSize(), PAGE_SIZE_MAX) : PAGE_SIZE_DEFAULT;
        if (StrUtil.isBlank(accountId)) {
            // A blank account returns an empty page with the requested numbers and runs no query.
            return new Page<AssistantPlanItemEntity>(pageNum, pageSize)
                    .convert(this::toItemDto);
        }

        LambdaQueryWrapper<AssistantPlanItemEntity> wrapper = new LambdaQueryWrapper<AssistantPlanItemEntity>()
                .eq(AssistantPlanItemEntity::getAccountId, accountId);
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            wrapper.eq(AssistantPlanItemEntity::getOrgId, orgId);
        }
        if (StrUtil.isNotBlank(query.getPlanDate())) {
            wrapper.eq(AssistantPlanItemEntity::getPlanDate, query.getPlanDate().trim());
        }
        // 按目标筛选历史条目
        if (StrUtil.isNotBlank(query.getGoalId())) {
            wrapper.eq(AssistantPlanItemEntity::getGoalId, query.getGoalId().trim());
        }
        if (StrUtil.isNotBlank(query.getUrgency())) {
            wrapper.eq(AssistantPlanItemEntity::getUrgency, query.getUrgency().trim());
        }
        if (StrUtil.isNotBlank(query.getStatus())) {
            wrapper.eq(AssistantPlanItemEntity::getStatus, query.getStatus().trim());
        }
        if (StrUtil.isNotBlank(query.getKeyword())) {
            // keyword is a LIKE match on title only, after trimming.
            wrapper.like(AssistantPlanItemEntity::getTitle, query.getKeyword().trim());
        }
        // Newest plan date first, then newest add time within a day.
        wrapper.orderByDesc(AssistantPlanItemEntity::getPlanDate).orderByDesc(BaseEntity::getAddTime);
        return getBaseMapper().selectPage(new Page<>(pageNum, pageSize), wrapper)
                .convert(this::toItemDto);
    }

    @Override
    public List<AssistantRunDto> recentRuns(Long orgId, String accountId, String goalId, int limit) {
        if (StrUtil.isBlank(accountId)) {
            return List.of();
        }
        // A limit of 0 or less becomes 1, and 80 becomes 50.
        int size = Math.min(Math.max(limit, 1), RUNS_MAX_LIMIT);
        LambdaQueryWrapper<AssistantPlanRunEntity> query = new LambdaQueryWrapper<AssistantPlanRunEntity>()
                .eq(AssistantPlanRunEntity::getAccountId, accountId)
                // 按认领时间倒序，最多取 size 条
                .orderByDesc(BaseEntity::getAddTime)
                .last("limit " + size);
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantPlanRunEntity::getOrgId, orgId);
        }
        if (StrUtil.isNotBlank(goalId)) {
            query.eq(AssistantPlanRunEntity::getGoalId, goalId.trim());
        }
        return planRunMapper.selectList(query).stream()
                .map(this::toRunDto)
                .toList();
    }

    @Override
    public StatsBlock<AssistantDailyRunStat> dailyRunStats(Long orgId, String accountId,
                                                            String fromDay, String toDay) {
        // 口径钉在 plan_date：要的是「这一天的规划跑得怎么样」，与 recentRuns 按认领时间排序不同
        if (StrUtil.isBlank(accountId)) {
            return StatsBlock.unavailable("当前登录没有可用的用户归属");
        }
        try {
            // One row per plan_date: the total number of runs, per-status counts built by
            // statusCase, and the landed total with null counts treated as 0. The aliases are read
            // back by name in the loop below.
            QueryWrapper<AssistantPlanRunEntity> wrapper = new QueryWrapper<AssistantPlanRunEntity>()
                    .select(
                            "plan_date AS stat_day",
                            "COUNT(*) AS stat_total",
                            statusCase("completed") + " AS stat_completed",
                            statusCase("failed") + " AS stat_failed",
                            statusCase("skipped") + " AS stat_skipped",
                            statusCase("running") + " AS stat_running",
                            statusCase("pending") + " AS stat_pending",
                            "SUM(CASE WHEN landed_count IS NOT NULL THEN landed_count ELSE 0 END) AS stat_landed")
                    .eq("account_id", accountId.trim());
            // 组织隔离开启时只计本组织的运行（与 recentRuns 对齐）
            if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
                wrapper.eq("org_id", orgId);
            }
            if (StrUtil.isNotBlank(fromDay)) {
                wrapper.ge("plan_date", fromDay.trim());
            }
            if (StrUtil.isNotBlank(toDay)) {
                wrapper.le("plan_date", toDay.trim());
            }
            // Ascending by day, so the list runs from the oldest day to the newest.
            wrapper.groupBy("plan_date").orderByAsc("stat_day");

            List<AssistantDailyRunStat> result = new ArrayList<>();
            for (Map<String, Object> row : planRunMapper.selectMaps(wrapper)) {
                if (row == null) {
                    continue;
                }
                Object rawDay = row.get("stat_day");
                // 防御：脏数据可能让 GROUP BY 产出空日期行——跳过并告警，不打断整张表的统计
                if (rawDay == null || String.valueOf(rawDay).isBlank()) {
                    log.warn("[AssistantPlan] dailyRunStats 跳过一行无日期的运行记录: total={}",
                            asLong(row.get("stat_total")));
                    continue;
                }
                result.add(new AssistantDailyRunStat(
                        String.valueOf(rawDay).trim(),
                        asLong(row.get("stat_total")),
                        asLong(row.get("stat_completed")),
                        asLong(row.get("stat_failed")),
                        asLong(row.get("stat_skipped")),
                        asLong(row.get("stat_running")),
                        asLong(row.get("stat_pending")),
                        asLong(row.get("stat_landed"))));
            }
            return StatsBlock.ok(result);
        } catch (Exception e) {
            log.warn("[AssistantPlan] dailyRunStats 失败: {}", e.getMessage());
            return StatsBlock.unavailable(e.getMessage());
        }
    }

    /**
     * 按状态条件计数片段。状态码均为受控常量，不拼接用户输入。
     */
    private static String statusCase(String statusCode) {
        // Example: statusCase("failed") yields SUM(CASE WHEN status = 'failed' THEN 1 ELSE 0 END),
        // which counts the failed runs in each group.
        return "SUM(CASE WHEN status = '" + statusCode + "' THEN 1 ELSE 0 END)";
    }

    /** 聚合列转 long；非数字归零。 */
    private static long asLong(Object raw) {
        // Any Number subclass the driver returns for SUM or COUNT is accepted; null or a
        // non-number gives 0.
        return raw instanceof Number n ? n.longValue() : 0L;
    }

    /** 空态文案：按副驾档案/目标数量给出最该让用户看见的那一句 */
    private String resolveNote(AssistantPlanViewDto view, AssistantProfileEntity profile, AssistantPlanRunEntity latest) {
        // The first matching case wins: no profile, disabled, no goals, the latest run's reason,
        // running, then not run today. Without a profile, the note appears only when history items
        // exist. A disabled profile hides a failure reason from today. Skip reasons are stored in
        // failReason too, so they surface here.
        if (profile == null) {
            return view.getItems().isEmpty() ? null : NOTE_NO_PROFILE;
        }
        if (Boolean.FALSE.equals(view.getEnabled())) {
            return NOTE_DISABLED;
        }
        if (view.getGoalCount() <= 0) {
            return NOTE_NO_GOAL;
        }
        if (latest != null && StrUtil.isNotBlank(latest.getFailReason())) {
            return latest.getFailReason();
        }
        if (view.isRunning()) {
            return NOTE_RUNNING;
        }
        // Returns null when items exist or a run exists for that date.
        return view.getItems().isEmpty() && latest == null ? NOTE_NOT_RUN_TODAY : null;
    }

    /** 该副驾名下目标数（总数，含停用） */
    private int countGoals(Long orgId, String assistantId) {
        // A blank assistant id returns 0 without a query, which resolveNote then reads as having
        // no goals.
        if (StrUtil.isBlank(assistantId)) {
            return 0;
        }
        LambdaQueryWrapper<AssistantGoalEntity> query = new LambdaQueryWrapper<AssistantGoalEntity>()
                .eq(AssistantGoalEntity::getAssistantId, assistantId);
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantGoalEntity::getOrgId, orgId);
        }
        long count = assistantGoalMapper.selectCount(query);
        return (int) Math.max(count, 0L);
    }

    // ------------------------- 动作：只能由用户触发 -------------------------

    @Override
    public AssistantPlanItemDto adopt(String planItemId, String params, Long orgId, String accountId) {
        // The status check runs before anything else, so an item already handled fails here
        // without creating a task.
        AssistantPlanItemEntity item = requireMineItem(planItemId, orgId, accountId);
        // 终态守卫：同一条建议不得创建第二个副作用任务（重复提交或跨端再点）
        String current = AssistantPlanStatus.normalize(item.getStatus());
        // 不可采纳集合由 AssistantPlanStatus 统一定义
        Assert.isTrue(!AssistantPlanStatus.RESOLVED.contains(current),
                "这条建议已经处理过了（当前状态 " + statusLabel(item.getStatus()) + "），"
                        + "不能重复采纳。要接着做请在原来的那次会话里追问"
                        + (StrUtil.isNotBlank(item.getTaskId()) ? "（任务 " + item.getTaskId() + "）" : ""));

        // The profile is read after the status check, so an already handled item reports that
        // state even when the profile is missing.
        AssistantProfileEntity profile = readProfile(orgId, accountId);
        // 采纳时再次守卫档案：查不到档案时给出明确提示而不是 NPE
        Assert.notNull(profile, "你还没有开通副驾，无法按档案的能力面执行这条建议");

        CopilotCreateTaskDto task = new CopilotCreateTaskDto();
        task.setUserMessage(AssistantPrompt.renderAdoptMessage(item.getTitle(), item.getDetail(),
                item.getEvidence(), item.getSuggestedAction(), params));
        // The persona prompt and the capability config come from the current profile, not from the
        // run that produced the item.
        task.setSystemPrompt(AssistantPrompt.renderSystemPrompt(profile.getPersonaPrompt()));
        // 采纳按档案的能力面执行
        AssistantCapability.apply(profile.getConfigJson(), task);
        // 来源=人工：本次执行由用户点按触发；身份是副驾的主体（operator/account/org）
        task.setSource(CopilotTaskSource.HUMAN);
        task.setUserId(accountId);
        task.setOrgId(orgId);
        task.setOperatorId(profile.getOperatorId());

        // 先以条件更新占住条目，再创建任务：同时到达的第二次采纳在这里落空；创建失败时条目退回待处理
        int claimed = getBaseMapper().update(null, new LambdaUpdateWrapper<AssistantPlanItemEntity>()
                .set(AssistantPlanItemEntity::getStatus, "adopted")
                .eq(BaseEntity::getId, item.getId())
                .notIn(AssistantPlanItemEntity::getStatus, AssistantPlanStatus.RESOLVED));
        Assert.isTrue(claimed > 0, "这条建议已经处理过了，不能重复采纳，请刷新页面后查看");
        CopilotTaskStatusDto created;
        try {
            created = copilotTaskService.createTask(task);
            Assert.isTrue(created != null && StrUtil.isNotBlank(created.getTaskId()),
                    "创建执行任务没有返回结果，这条建议仍是待处理状态，请重试");
            if (created.getStatus() == CopilotTaskStatus.FAILED) {
                // 任务被拒绝执行：执行没有真正发生，条目保持待处理（可再点）
                throw new IllegalStateException("这次任务没有获准执行（系统正在关闭或并发任务已满）："
                        + "请稍后重新点「采纳并执行」，条目仍是待处理状态");
            }
        } catch (RuntimeException e) {
            getBaseMapper().update(null, new LambdaUpdateWrapper<AssistantPlanItemEntity>()
                    .set(AssistantPlanItemEntity::getStatus, item.getStatus())
                    .eq(BaseEntity::getId, item.getId())
                    .eq(AssistantPlanItemEntity::getStatus, "adopted"));
            throw e;
        }
        // The task id, the adopted status and the handled time are written in one update.
        handleStatus(item, "adopted", created.getTaskId());
        log.info("采纳副驾建议并交出真实任务: planItemId={}, taskId={}, assistantId={}, accountId={}",
                item.getPlanItemId(), created.getTaskId(), profile.getAssistantId(), accountId);
        // handleStatus mirrors only status and handled time in memory, so the task id is set here
        // before the DTO is built.
        item.setTaskId(created.getTaskId());
        return toItemDto(item);
    }

    @Override
    public AssistantPlanItemDto ignore(String planItemId, Long orgId, String accountId) {
        // Ownership is checked first, then the item must not be resolved already.
        AssistantPlanItemEntity item = requireMineItem(planItemId, orgId, accountId);
        // 同样只允许一次：已终态的条目不再忽略
        String current = AssistantPlanStatus.normalize(item.getStatus());
        Assert.isTrue(!AssistantPlanStatus.RESOLVED.contains(current),
                "这条建议已经处理过了（当前状态 " + statusLabel(item.getStatus()) + "），不需要再忽略");
        // Keeps whatever task id the item already has. Once ignored, its title appears in
        // suppressedTitles for the next seven days and blocks same-title drafts.
        handleStatus(item, "ignored", item.getTaskId());
        log.info("忽略副驾建议: planItemId={}, assistantId={}, accountId={}",
                item.getPlanItemId(), item.getAssistantId(), accountId);
        return toItemDto(item);
    }

    /**
     * The item must match both the trimmed plan item id and the account; the org is also matched
     * when isolation is on. The limit is appended last, so it still follows the org condition.
     */
    private AssistantPlanItemEntity requireMineItem(String planItemId, Long orgId, String accountId) {
        Assert.hasText(planItemId, "缺少规划条目标识");
        Assert.hasText(accountId, "未获取到当前账号身份，无法定位规划条目");
        LambdaQueryWrapper<AssistantPlanItemEntity> query = new LambdaQueryWrapper<AssistantPlanItemEntity>()
                .eq(AssistantPlanItemEntity::getPlanItemId, planItemId.trim())
                .eq(AssistantPlanItemEntity::getAccountId, accountId)
                .last("limit 1");
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantPlanItemEntity::getOrgId, orgId);
        }
        List<AssistantPlanItemEntity> rows = getBaseMapper().selectList(query);
        // 不存在与不属于当前账号用同一条断言，不暴露条目是否存在
        Assert.isTrue(!rows.isEmpty(), "这条规划建议不存在，或不属于当前账号（请刷新页面后重试）");
        return rows.get(0);
    }

    /**
     * 落处置：状态 + 处置时间，taskId 非空时一并写入。
     */
    private void handleStatus(AssistantPlanItemEntity item, String status, String taskId) {
        // One timestamp serves both the handled and update times and is mirrored onto the entity,
        // so the returned DTO matches the stored row without a re-read.
        Date now = new Date();
        getBaseMapper().update(null, new LambdaUpdateWrapper<AssistantPlanItemEntity>()
                .set(AssistantPlanItemEntity::getStatus, status)
                .set(StrUtil.isNotBlank(taskId), AssistantPlanItemEntity::getTaskId, taskId)
                .set(AssistantPlanItemEntity::getHandledTime, now)
                .set(BaseEntity::getUpdateTime, now)
                .eq(BaseEntity::getId, item.getId()));
        item.setStatus(status);
        item.setHandledTime(now);
    }

    // ------------------------- 内部构件 -------------------------

    private AssistantPlanRunEntity newRun(AssistantProfileEntity profile, String goalId, String goalName,
                                          String planDate, String triggerType, String scheduledJobId) {
        // 未识别的触发码拒绝落库，让错拼的触发器立刻失败
        Assert.isTrue(AssistantRunTrigger.of(triggerType) != null,
                "未知的规划触发来源，不能记运行流水: " + triggerType);
        // Only the goal id, goal name and scheduled job id are trimmed to null; account, org and
        // operator are copied from the profile as they are.
        AssistantPlanRunEntity run = new AssistantPlanRunEntity();
        run.setRunId(RUN_ID_PREFIX + IdUtil.getSnowflakeNextIdStr());
        run.setAssistantId(profile.getAssistantId());
        // 目标快照：记下目标名，改名后历史仍可读
        run.setGoalId(StrUtil.trimToNull(goalId));
        run.setGoalName(StrUtil.trimToNull(goalName));
        run.setAccountId(profile.getAccountId());
        run.setOrgId(profile.getOrgId());
        run.setOperatorId(profile.getOperatorId());
        run.setPlanDate(planDate);
        // 落库统一为触发枚举的规范码
        run.setTriggerType(AssistantRunTrigger.of(triggerType).getCode());
        run.setScheduledJobId(StrUtil.trimToNull(scheduledJobId));
        return run;
    }

    /**
     * Returns the first profile of the account, or null when none matches, which callers read as
     * "not opened".
     */
    private AssistantProfileEntity readProfile(Long orgId, String accountId) {
        LambdaQueryWrapper<AssistantProfileEntity> query = new LambdaQueryWrapper<AssistantProfileEntity>()
                .eq(AssistantProfileEntity::getAccountId, accountId)
                .last("limit 1");
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantProfileEntity::getOrgId, orgId);
        }
        List<AssistantProfileEntity> rows = profileMapper.selectList(query);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 进行中的运行记录查询口径：未到终态的都算——见 {@link AssistantRunStatus#TERMINAL} */
    private LambdaQueryWrapper<AssistantPlanRunEntity> unfinishedRunQuery(Long orgId, String accountId) {
        LambdaQueryWrapper<AssistantPlanRunEntity> query = new LambdaQueryWrapper<AssistantPlanRunEntity>()
                .eq(AssistantPlanRunEntity::getAccountId, accountId)
                .notIn(AssistantPlanRunEntity::getStatus, AssistantRunStatus.TERMINAL);
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantPlanRunEntity::getOrgId, orgId);
        }
        return query;
    }

    /**
     * 当日聚合口径（今日漏斗数字/失败原因）：该账号当日全部目标的运行记录，状态不限。
     */
    private LambdaQueryWrapper<AssistantPlanRunEntity> todayRunQuery(Long orgId, String accountId, String planDate) {
        LambdaQueryWrapper<AssistantPlanRunEntity> query = new LambdaQueryWrapper<AssistantPlanRunEntity>()
                .eq(AssistantPlanRunEntity::getAccountId, accountId)
                .eq(AssistantPlanRunEntity::getPlanDate, planDate);
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantPlanRunEntity::getOrgId, orgId);
        }
        return query;
    }

    /** 待办清单查询：该账号指定规划日期的未处置条目（状态不在 {@link AssistantPlanStatus#RESOLVED} 中） */
    private LambdaQueryWrapper<AssistantPlanItemEntity> openItemsQuery(Long orgId, String accountId, String planDate) {
        LambdaQueryWrapper<AssistantPlanItemEntity> query = new LambdaQueryWrapper<AssistantPlanItemEntity>()
                .eq(AssistantPlanItemEntity::getAccountId, accountId)
                .eq(AssistantPlanItemEntity::getPlanDate, planDate)
                .notIn(AssistantPlanItemEntity::getStatus, AssistantPlanStatus.RESOLVED)
                .orderByDesc(BaseEntity::getAddTime);
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantPlanItemEntity::getOrgId, orgId);
        }
        return query;
    }

    /** 待办排序：紧急优先，同级最新置顶（urgent→important→notice→其它后置） */
    private Comparator<AssistantPlanItemEntity> itemOrder() {
        // Example: an urgent item from yesterday sorts before a notice item from today, and of two
        // urgent items the newer one comes first. A null add time is treated as the epoch, so it
        // sorts last within its rank.
        return Comparator.comparingInt((AssistantPlanItemEntity row) -> urgencyRank(row.getUrgency()))
                .thenComparing(row -> row.getAddTime() == null ? new Date(0) : row.getAddTime(),
                        Comparator.reverseOrder());
    }

    /**
     * Adds ordering and a limit to the wrapper it is given, so each caller passes a freshly built
     * wrapper.
     */
    private AssistantPlanRunEntity firstRun(LambdaQueryWrapper<AssistantPlanRunEntity> query) {
        List<AssistantPlanRunEntity> rows = planRunMapper.selectList(query
                .orderByDesc(BaseEntity::getAddTime)
                .last("limit 1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String resolvePlanDate(String planDate) {
        String trimmed = StrUtil.trim(planDate);
        // Only the shape is checked, not whether the day exists in the calendar.
        if (trimmed != null && trimmed.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return trimmed;
        }
        return LocalDate.now().toString();
    }

    /**
     * Exposes planItemId as the DTO id; the numeric primary key is never exposed.
     */
    private AssistantPlanItemDto toItemDto(AssistantPlanItemEntity e) {
        AssistantPlanItemDto dto = new AssistantPlanItemDto();
        dto.setId(e.getPlanItemId());
        dto.setRunId(e.getRunId());
        dto.setAssistantId(e.getAssistantId());
        dto.setGoalId(e.getGoalId());
        dto.setPlanDate(e.getPlanDate());
        dto.setTitle(e.getTitle());
        dto.setDetail(e.getDetail());
        dto.setUrgency(e.getUrgency());
        dto.setEvidence(e.getEvidence());
        dto.setDataSource(e.getDataSource());
        dto.setConfidence(e.getConfidence());
        dto.setSuggestedAction(e.getSuggestedAction());
        dto.setStatus(e.getStatus());
        dto.setTaskId(e.getTaskId());
        dto.setAddTime(e.getAddTime());
        dto.setHandledTime(e.getHandledTime());
        return dto;
    }

    /** 实体→投影：委托 {@link AssistantRunDto#from}。 */
    private AssistantRunDto toRunDto(AssistantPlanRunEntity r) {
        return AssistantRunDto.from(r);
    }

    /** 状态码转展示名 */
    private String statusLabel(String status) {
        // A status that does not normalize is shown as given, or as "未知" when blank. A normalized
        // code with no matching option is shown as the code itself.
        String code = AssistantPlanStatus.normalize(status);
        if (code == null) {
            return StrUtil.blankToDefault(status, "未知");
        }
        for (AssistantPlanStatus.Option option : AssistantPlanStatus.items()) {
            if (option.code().equals(code)) {
                return option.label();
            }
        }
        return code;
    }

    private static Integer nonNegative(Integer value) {
        // Used by finishRun, so a negative count is stored as 0 while null still means "leave the
        // column unchanged".
        return value == null ? null : Math.max(value, 0);
    }

    private static String clip(String reason) {
        // Example: a reason of 600 characters after trimming is stored as its first 512
        // characters, and a whitespace-only reason becomes null.
        if (reason == null || reason.isBlank()) {
            return null;
        }
        String trimmed = reason.trim();
        return trimmed.length() <= REASON_MAX ? trimmed : trimmed.substring(0, REASON_MAX);
    }

    /** 紧急度排序：0 紧急最前，未知值后置 */
    private static int urgencyRank(String urgency) {
        // null and unknown values rank 3, after notice.
        if ("urgent".equals(urgency)) {
            return 0;
        }
        if ("important".equals(urgency)) {
            return 1;
        }
        if ("notice".equals(urgency)) {
            return 2;
        }
        return 3;
    }
}
