/*
 * Checks, through the service's createJob, how schedules are parsed, normalized, refused and
 * limited, and how missed fires are handled. Each test starts from an empty scheduled_job table
 * and default limits (restored by the base class), so the row counts asserted here are absolute.
 * Some tests change the shared SchedulerProperties bean part-way through, and the misfire test
 * puts the live scheduler in standby and depends on real sleeps.
 */
package com.telletro.infra.harness.scheduler;

import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import org.junit.jupiter.api.Test;
import org.quartz.Trigger;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/** Schedule types, limits and misfire handling as configured. */
class ScheduleRulesTest extends SchedulerTestBase {

    /**
     * Builds an echo job for user 101 with no run time, so it suits cron and interval schedules;
     * once-jobs need the job builder with a date instead.
     */
    ScheduledJobDto create(String scheduleType, String expression) {
        return service.createJob(job(SchedulerTestApp.ECHO, "101", scheduleType, expression, null));
    }

    /**
     * Requires the action to throw IllegalArgumentException and returns its message, so a test can
     * match a fragment of the refusal text.
     */
    String refusal(Runnable action) {
        return assertThrows(IllegalArgumentException.class, action::run).getMessage();
    }

    @Test
    void scheduleTypesNormalizeTheirExpressions() {
        // Five-field cron gains a leading seconds 0, day-of-month becomes ? because a weekday is
        // given, and weekdays 1-5 (Sunday = 0) become 2,3,4,5,6 in Quartz's Sunday = 1 numbering.
        // The schedule type is matched without regard to case.
        assertEquals("0 30 8 ? * 2,3,4,5,6", create("cron", "30 8 * * 1-5").getCronExpression());
        assertEquals("0 0 9 1 * ?", create("CRON", "0 0 9 1 * *").getCronExpression());
        // 0 and 7 both mean Sunday in five-field form, so the pair collapses to the single Quartz
        // value 1.
        assertEquals("0 0 9 ? * 1", create("cron", "0 9 * * 0,7").getCronExpression());
        // A trailing "s" is accepted on intervals, and the stored expression keeps only the bare
        // seconds.
        ScheduledJobDto interval = create("interval", "900s");
        assertEquals(900L, interval.getIntervalSeconds());
        assertEquals("900", interval.getExpression());
        // A once-job's expression is its run time in epoch milliseconds, and its next fire must
        // fall within 1 s of that time.
        Date runAt = new Date(System.currentTimeMillis() + 60_000);
        ScheduledJobDto once = service.createJob(job(SchedulerTestApp.ECHO, "101", "once", null, runAt));
        assertEquals(String.valueOf(runAt.getTime()), once.getExpression());
        assertEquals(runAt.getTime(), once.getNextFireTime().getTime(), 1000);
    }

    @Test
    void malformedSchedulesAreRefusedBeforeAnyRowIsWritten() {
        // Each refusal is matched by a fragment of its message: unknown type, both day fields set,
        // too few cron fields, zero interval, a unit other than seconds, no run time and a run
        // time in the past.
        assertTrue(refusal(() -> create("weekly", "1")).contains("调度类型非法"));
        assertTrue(refusal(() -> create("cron", "0 0 9 1 * MON")).contains("day-of-month 与 day-of-week"));
        assertTrue(refusal(() -> create("cron", "0 9 *")).contains("字段数非法"));
        assertTrue(refusal(() -> create("interval", "0")).contains("必须大于 0"));
        assertTrue(refusal(() -> create("interval", "1m")).contains("间隔秒数非法"));
        assertTrue(refusal(() -> create("once", null)).contains("必须指定执行时间"));
        assertTrue(refusal(() -> service.createJob(job(SchedulerTestApp.ECHO, "101", "once", null,
                new Date(System.currentTimeMillis() - 1000)))).contains("必须晚于当前时间"));
        // No refusal leaves a row behind, so every check runs before the insert.
        assertEquals(0, jdbc.queryForObject("select count(*) from scheduled_job", Integer.class));
    }

    @Test
    void minimumIntervalAppliesToCronAndInterval() {
        // "* * * * *" fires every 60 s, which the default minimum interval (300 s, as the interval
        // refusal shows) rejects; the same floor applies to cron and to interval.
        assertTrue(refusal(() -> create("cron", "* * * * *")).contains("触发间隔过小（60 秒）"));
        assertTrue(refusal(() -> create("interval", "120")).contains("最小间隔 300 秒"));
        create("interval", "300");
        // A minimum of 0 removes the floor, so 5 s passes; the two rows are the 300 s and 5 s
        // jobs.
        props.setMinIntervalSeconds(0);
        create("interval", "5");
        assertEquals(2, jdbc.queryForObject("select count(*) from scheduled_job", Integer.class));
    }

    @Test
    void jobQuotasCountAllJobsIncludingPausedOnes() {
        // With a per-user limit of 1, user 101's paused job still counts and blocks a second one,
        // while user 102 may still create a job; a total limit of 2 then blocks user 103 because
        // two rows exist.
        props.setMaxJobsPerUser(1);
        ScheduledJobDto first = create("interval", "600");
        service.pauseJob(first.getJobId());
        assertTrue(refusal(() -> create("interval", "600")).contains("当前用户的定时任务数已达上限（1）"));
        service.createJob(job(SchedulerTestApp.ECHO, "102", "interval", "600", null));
        props.setMaxJobs(2);
        assertTrue(refusal(() -> service.createJob(job(SchedulerTestApp.ECHO, "103", "interval", "600", null)))
                .contains("定时任务总数已达上限（2）"));
    }

    @Test
    void missedFiresBeyondThresholdAreNotCaughtUp() throws Exception {
        props.setMinIntervalSeconds(0);
        // In standby the triggers are stored but nothing fires, so both jobs miss their first fire
        // while the test sleeps.
        scheduler.standby();
        long t0 = System.currentTimeMillis();
        ScheduledJobDto once = service.createJob(job(SchedulerTestApp.ECHO, "101", "once", null, new Date(t0 + 500)));
        ScheduledJobDto interval = create("interval", "10");
        // both miss their first fire by more than the 1000 ms threshold
        Thread.sleep(2500);
        scheduler.start();
        Thread.sleep(1500);
        // 1.5 s after restarting, the interval job has not run: the missed fire was skipped, not
        // caught up.
        assertTrue(SchedulerTestApp.RUNS.stream().noneMatch(r -> r.getJobId().equals(interval.getJobId())));
        // once: its only fire runs as soon as the scheduler is back, then it retires; interval: waits for its next slot
        await(() -> "success".equals(row(once.getJobId()).get("last_status")));
        assertEquals(0, row(once.getJobId()).get("enabled"));
        Trigger onceTrigger = scheduler.getTrigger(triggerKey(once.getJobId()));
        assertTrue(onceTrigger == null || onceTrigger.getNextFireTime() == null);
        Trigger next = scheduler.getTrigger(triggerKey(interval.getJobId()));
        // The interval trigger's next fire is about t0 + 10 s, one period after creation, which
        // shows its first fire was due near creation and was dropped.
        assertEquals(t0 + 10_000, next.getNextFireTime().getTime(), 1000);
    }
}
