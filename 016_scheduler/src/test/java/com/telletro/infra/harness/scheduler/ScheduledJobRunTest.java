/*
 * Checks the firing path, from the Quartz trigger through the executor for the job's type and back
 * into the row's last status, instance id and enabled flag. It also calls the start-up
 * registration directly after wiping Quartz, to show that only enabled rows get their jobs and
 * next fire times back. The exists helper asks Quartz for the job in the configured group.
 */
package com.telletro.infra.harness.scheduler;

import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.service.impl.ScheduledJobServiceImpl;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/** Due jobs reach their executor through ScheduledJobBean; start-up registers enabled jobs again. */
class ScheduledJobRunTest extends SchedulerTestBase {

    /**
     * The concrete implementation is injected so the test can call the start-up registration
     * directly.
     */
    @Autowired ScheduledJobServiceImpl serviceImpl;

    @Test
    void dueOnceJobRunsThroughItsExecutorAndRetires() throws Exception {
        // Due 1 s ahead; awaitRun allows 15 s for Quartz to fire it.
        ScheduledJobDto job = service.createJob(job(SchedulerTestApp.ECHO, "101", "once", null,
                new Date(System.currentTimeMillis() + 1000)));
        var run = awaitRun(job.getJobId(), 15_000);
        assertNotNull(run);
        assertEquals(job.getJobId(), run.getJobId());
        // A trigger-driven run is not marked manual.
        assertFalse(run.isManualFired());
        await(() -> "success".equals(row(job.getJobId()).get("last_status")));
        // After a successful run a once-job is disabled and its Quartz job goes away.
        assertEquals(0, row(job.getJobId()).get("enabled"));
        await(() -> !exists(job.getJobId()));
    }

    @Test
    void runsWithoutExecutorOrWithFailingExecutorAreRecordedAsFailed() throws Exception {
        // "no_such_type" has no executor bean, and input "fail" makes the echo executor throw;
        // both are fired by runNow.
        ScheduledJobDto orphan = service.createJob(job("no_such_type", "101", "cron", "0 0 9 * * ?", null));
        ScheduledJobDto failing = job(SchedulerTestApp.ECHO, "101", "once", null, new Date(System.currentTimeMillis() + 3_600_000));
        failing.setInput("fail");
        failing = service.createJob(failing);
        service.runNow(orphan.getJobId());
        service.runNow(failing.getJobId());
        for (String jobId : new String[]{orphan.getJobId(), failing.getJobId()}) {
            await(() -> "failed".equals(row(jobId).get("last_status")));
            // A failed run leaves last_instance_id empty because no executor returned an id.
            assertNull(row(jobId).get("last_instance_id"));
            // a failed run keeps the job enabled and scheduled, once-jobs included
            assertEquals(1, row(jobId).get("enabled"));
            assertTrue(exists(jobId));
        }
    }

    @Test
    void startUpRegistersEnabledJobsAgain() throws Exception {
        ScheduledJobDto active = service.createJob(job(SchedulerTestApp.ECHO, "101", "interval", "600", null));
        ScheduledJobDto paused = service.createJob(job(SchedulerTestApp.ECHO, "101", "cron", "0 0 9 * * ?", null));
        service.pauseJob(paused.getJobId());
        // Wipes every Quartz job and nulls next_fire_time, so the registration must rebuild both
        // from the rows alone.
        scheduler.clear();
        jdbc.update("update scheduled_job set next_fire_time = null");

        serviceImpl.registerScheduledJobsOnStartup();

        assertNotNull(scheduler.getTrigger(triggerKey(active.getJobId())));
        assertNotNull(row(active.getJobId()).get("next_fire_time"));
        // The paused row is not registered again.
        assertFalse(exists(paused.getJobId()));
    }

    /**
     * Wraps the checked Quartz exception so the check can run inside await's BooleanSupplier.
     */
    boolean exists(String jobId) {
        try {
            return scheduler.checkExists(JobKey.jobKey(jobId, props.getJobGroup()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
