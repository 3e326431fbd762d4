/*
 * Holds one day's task counts by status, plus an elapsed-time sum and count from which a rounded
 * average is derived.
 */
package com.telletro.infra.harness.copilot.dto;

public record CopilotDailyTaskStatDto(
        String day,
        long total,
        long completed,
        long failed,
        long running,
        long cancelled,
        long pending,
        long elapsedSum,
        long elapsedCount) {

    /**
     * Every count and sum is zero, so the average also returns 0.
     */
    public static CopilotDailyTaskStatDto zero(String day) {
        return new CopilotDailyTaskStatDto(day, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public long getAvgElapsedSeconds() {
        if (elapsedCount <= 0) return 0;
        // Rounds half up: a sum of 10 over a count of 4 gives 2.5, which becomes 3.
        return Math.round((double) elapsedSum / elapsedCount);
    }
}
