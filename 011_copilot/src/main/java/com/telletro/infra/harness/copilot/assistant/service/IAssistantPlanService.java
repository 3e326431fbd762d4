/*
 * Declares the contract that drives one copilot planning shift and its results. A caller first
 * gets a run through claimRun, where null means the run is not allowed, or records a skip instead,
 * with or without a goal context. After markRunning, landItems turns drafts into plan items,
 * capped by roundItemLimit. addRunCounts adds deltas to the shift's counters, and finishRun writes
 * the final status and the proposed, landed and skipped totals. All read and adopt/ignore methods
 * take orgId and accountId, so results are scoped to the calling account. Runs are found by their
 * logical runId, not by the row id.
 */
package com.telletro.infra.harness.copilot.assistant.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantDailyRunStat;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanItemDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanQueryDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanViewDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantRunDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanItemEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantPlanDraft;
import com.telletro.infra.harness.copilot.dto.StatsBlock;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

/**
 * AI 副驾规划门面。
 *
 * <p>认领运行、记录跳过、把副驾输出落成计划条目、收班结账，以及展示与采纳/关闭。
 */
public interface IAssistantPlanService extends IBaseService<AssistantPlanItemEntity> {

    // ---------- 门禁与运行生命周期 ----------

    /**
     * 认领一次运行；不放行时返回 null。
     */
    AssistantPlanRunEntity claimRun(AssistantGoalContext context, String runId,
                                    String triggerType, String scheduleKey);

    /**
     * 记一条跳过运行（有上下文版）。
     */
    boolean recordSkip(AssistantGoalContext context, String runId, String triggerType,
                       String reason, String detail);

    /**
     * 记一条跳过运行（无目标上下文版）。
     */
    boolean recordSkipWithoutGoal(AssistantProfileEntity profile, String runId,
                                  String triggerType, String orphanCode, String detail);

    /** 把运行标记为进行中 */
    void markRunning(String runId, String sceneId);

    /** 收班：写入终态与提议/落地/跳过数 */
    void finishRun(String runId, String sceneId, String status,
                   Integer proposedCount, Integer landedCount, Integer skippedCount);

    /**
     * 给本班次计数追加增量。
     */
    void addRunCounts(String runId, int proposedDelta, int landedDelta, int skippedDelta);

    /** 按逻辑 runId 取运行记录 */
    AssistantPlanRunEntity findByRunId(String runId);

    // ---------- 落地计划项 ----------

    /** 单轮计划项上限 */
    int roundItemLimit(AssistantGoalContext context);

    /**
     * 把副驾产出的候选条目落成计划条目。
     */
    LandResult landItems(AssistantGoalContext context, String runId, String triggerType,
                         String rationaleScene, List<AssistantPlanDraft> drafts);

    /**
     * Result of landItems: the landed, dedup and updated counters for one batch of drafts, plus a
     * free-text note. The record is nested in this interface, so it is a different type from the
     * question service's LandResult of the same name, and code that uses both must qualify them.
     */
    record LandResult(int landed, int dedup, int updated, String note) {}

    // ---------- 展示 / 采纳 / 关闭 ----------

    /** 计划视图 */
    AssistantPlanViewDto view(Long orgId, String accountId, String planDate);

    /** 计划条目分页查询 */
    IPage<AssistantPlanItemDto> pageItems(Long orgId, String accountId, AssistantPlanQueryDto query);

    /** 最近运行历史 */
    List<AssistantRunDto> recentRuns(Long orgId, String accountId, String planDate, int limit);

    /** 运行历史按天统计 */
    StatsBlock<AssistantDailyRunStat> dailyRunStats(
            Long orgId, String accountId, String accessToken, String days);

    /** 采纳计划项 */
    AssistantPlanItemDto adopt(String itemId, String accessToken, Long orgId, String accountId);

    /** 忽略计划项 */
    AssistantPlanItemDto ignore(String itemId, Long orgId, String accountId);
}
