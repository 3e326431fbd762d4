package com.telletro.infra.harness.copilot.dto;

import com.telletro.infra.harness.copilot.assistant.dto.AssistantDailyRunStat;
import com.telletro.infra.harness.point.dto.PointDailyUsageDto;

/** Copilot 运营统计概览（近 N 日）。 */
public record CopilotStatsOverviewDto(
        int days, String fromDay, String toDay,
        StatsBlock<CopilotDailyTaskStatDto> sessions,
        StatsBlock<CopilotDailyTaskStatDto> scheduled,
        StatsBlock<AssistantDailyRunStat> assistant,
        StatsBlock<PointDailyUsageDto> usage) {
}
