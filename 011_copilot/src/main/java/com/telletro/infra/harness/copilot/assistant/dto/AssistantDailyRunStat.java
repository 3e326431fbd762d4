/*
 * Carries one day's run counts by status, plus how many runs landed, as an immutable record.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

/**
 * 单日运行统计切片。
 *
 * @param day       日期
 * @param total     当日总数
 * @param completed 成功数
 * @param failed    失败数
 * @param skipped   跳过数
 * @param running   执行中数
 * @param pending   等待中数
 * @param landed    已落地的 Run 数
 */
public record AssistantDailyRunStat(String day, long total, long completed, long failed, long skipped, long running, long pending, long landed) {
    /**
     * Builds a slice with the given day and every count set to 0, for a day that has no recorded
     * runs.
     */
    public static AssistantDailyRunStat zero(String day) {
        return new AssistantDailyRunStat(day, 0, 0, 0, 0, 0, 0, 0);
    }
}
