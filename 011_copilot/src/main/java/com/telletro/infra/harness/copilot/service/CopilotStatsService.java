/*
 * Builds a statistics overview for one owner over a window of whole days ending today. Session
 * tasks and scheduled tasks come from the task persist service, assistant runs from the plan
 * service, and point usage from the optional point record service. Each source comes back as a
 * StatsBlock, and the shared fill step turns an available block into exactly one row per calendar
 * day, adding zero rows for days with no data. Unavailable blocks pass through untouched, so one
 * failing source does not hide the others.
 */
package com.telletro.infra.harness.copilot.service;

import com.telletro.infra.harness.copilot.assistant.dto.AssistantDailyRunStat;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.dto.CopilotDailyTaskStatDto;
import com.telletro.infra.harness.copilot.dto.CopilotStatsOverviewDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.dto.StatsBlock;
import com.telletro.infra.harness.copilot.persist.CopilotTaskPersistService;
import com.telletro.infra.harness.point.dto.PointDailyUsageDto;
import com.telletro.infra.harness.point.service.IPointRecordService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 智能体统计聚合。
 *
 * <p>把会话任务 / 定时任务 / 助手执行 / 消耗几路数据按日对齐成连续序列，
 * 缺失的日期补零。
 */
@Slf4j
@Service
public class CopilotStatsService {

    /** 默认统计窗口（天） */
    public static final int DEFAULT_DAYS = 7;

    /** 窗口天数上限 */
    public static final int MAX_DAYS = 31;

    @Autowired
    private CopilotTaskPersistService persistService;

    @Autowired
    private IAssistantPlanService planService;

    /**
     * The point service is optional: without such a bean the field stays null and usage reports an
     * unavailable block.
     */
    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    @Autowired(required = false)
    private IPointRecordService pointRecordService;

    public CopilotStatsOverviewDto overview(CopilotTaskOwner account, int days) {
        // Clamps days to 1..31: 0 gives 1, 7 stays 7, and 90 gives 31.
        int span = Math.min(Math.max(days, 1), MAX_DAYS);
        LocalDate to = LocalDate.now();
        // The window includes today, so a span of 7 starts six days before today.
        LocalDate from = to.minusDays(span - 1L);
        Date fromTime = startDate(from);
        // The upper bound is the midnight after today in the server's default zone, so the task
        // and usage queries cover all of today; the assistant query instead receives the from and
        // to dates as ISO strings.
        Date toTime = startDate(to.plusDays(1L));

        StatsBlock<CopilotDailyTaskStatDto> sessions = fillTasks(
                persistService.dailyTaskStats(account, fromTime, toTime), from, to);

        StatsBlock<CopilotDailyTaskStatDto> scheduled = fillTasks(
                persistService.dailyScheduledTaskStats(account, fromTime, toTime), from, to);

        StatsBlock<AssistantDailyRunStat> assistant = fillRuns(
                planService.dailyRunStats(account.orgId(), account.userId(), from.toString(), to.toString()),
                from, to);

        return new CopilotStatsOverviewDto(span,
                from.toString(),
                to.toString(),
                sessions,
                scheduled,
                assistant,
                fillUsage(usage(account, fromTime, toTime), from, to));
    }

    /** 任务两路：缺失的日子补零并升序 */
    private static StatsBlock<CopilotDailyTaskStatDto> fillTasks(StatsBlock<CopilotDailyTaskStatDto> block,
                                                                 LocalDate from, LocalDate to) {
        // Zero rows are built from the missing day's yyyy-MM-dd string.
        return fill(block, from, to, CopilotDailyTaskStatDto::day, CopilotDailyTaskStatDto::zero);
    }

    private static StatsBlock<AssistantDailyRunStat> fillRuns(StatsBlock<AssistantDailyRunStat> block,
                                                              LocalDate from, LocalDate to) {
        return fill(block, from, to, AssistantDailyRunStat::day, AssistantDailyRunStat::zero);
    }

    private static StatsBlock<PointDailyUsageDto> fillUsage(StatsBlock<PointDailyUsageDto> block,
                                                            LocalDate from, LocalDate to) {
        return fill(block, from, to, PointDailyUsageDto::day, PointDailyUsageDto::zero);
    }

    /**
     * 消耗：模块未启用、无用户归属或读取异常都返回不可用块，而不是抛出。
     */
    private StatsBlock<PointDailyUsageDto> usage(CopilotTaskOwner account, Date fromTime, Date toTime) {
        if (pointRecordService == null) {
            return StatsBlock.unavailable("积分模块未启用（telletro.point.enabled），本地流水读不到");
        }
        // 按 userId 与 operatorId 两种归属一起读
        List<String> ownerIds = new ArrayList<>();
        if (account.userId() != null && !account.userId().isBlank()) {
            ownerIds.add(account.userId());
        }
        if (account.operatorId() != null && account.operatorId() != 0L) {
            ownerIds.add(String.valueOf(account.operatorId()));
        }
        if (ownerIds.isEmpty()) {
            return StatsBlock.unavailable("当前登录没有可用的用户归属");
        }
        try {
            return StatsBlock.ok(pointRecordService.dailyUsage(account.orgId(), ownerIds, fromTime, toTime));
        } catch (Exception e) {
            log.warn("[CopilotStats] 消耗读取失败: {}", e.getMessage());
            // The exception message becomes the unavailable reason carried by the block.
            return StatsBlock.unavailable(e.getMessage());
        }
    }

    private static <T> StatsBlock<T> fill(StatsBlock<T> block, LocalDate from, LocalDate to,
                                          Function<T, String> dayOf, Function<String, T> zero) {
        // Unavailable blocks keep their reason and are not padded.
        if (!block.available()) {
            return block;
        }
        // Rows with a null or blank day are dropped, and for a duplicate day putIfAbsent keeps the
        // first row.
        Map<String, T> byDay = new LinkedHashMap<>();
        for (T row : block.rows()) {
            if (row == null) {
                continue;
            }
            String day = dayOf.apply(row);
            if (day != null && !day.isBlank()) {
                byDay.putIfAbsent(day, row);
            }
        }
        List<T> ordered = new ArrayList<>();
        // Walks every date from from to to inclusive and matches keys against
        // LocalDate.toString(), i.e. yyyy-MM-dd; rows in any other format, or outside the window,
        // are left out. A 7-day window with rows for two days yields 7 rows, 5 of them zero.
        for (LocalDate cursor = from; !cursor.isAfter(to); cursor = cursor.plusDays(1L)) {
            T hit = byDay.get(cursor.toString());
            ordered.add(hit != null ? hit : zero.apply(cursor.toString()));
        }
        return StatsBlock.ok(ordered);
    }

    private static Date startDate(LocalDate day) {
        // Midnight is taken in the system default zone, matching how overview computes today.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
