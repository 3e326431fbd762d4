/*
 * Base of the scheduler tests. Before and after each test it starts the scheduler if needed, wipes
 * Quartz and the scheduled_job table, empties the recorded runs and restores the limits to their
 * defaults, so tests may change these freely. It also gives helpers for signed-in MockMvc calls,
 * building a job DTO, Quartz trigger keys, reading a row and waiting on conditions. awaitRun and
 * await both poll with a 15 s budget.
 */
package com.telletro.infra.harness.scheduler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telletro.infra.harness.scheduler.config.SchedulerProperties;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Context on MariaDB harness_test; jobs, Quartz entries, recorded runs and limits reset per test. */
@SpringBootTest(classes = SchedulerTestApp.class)
@AutoConfigureMockMvc
abstract class SchedulerTestBase {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired ObjectMapper json;
    @Autowired Scheduler scheduler;
    @Autowired SchedulerProperties props;
    @Autowired IScheduledJobService service;

    @BeforeEach
    void reset() throws Exception {
        // Covers a scheduler never started as well as one a test left in standby.
        if (!scheduler.isStarted() || scheduler.isInStandbyMode()) {
            scheduler.start();
        }
        // Quartz's clear deletes every job, trigger and calendar, not only those of the job group.
        scheduler.clear();
        jdbc.update("delete from scheduled_job");
        SchedulerTestApp.RUNS.clear();
        // Defaults come from a fresh instance, so they are not repeated here; only the three
        // limits are restored.
        SchedulerProperties defaults = new SchedulerProperties();
        props.setMaxJobs(defaults.getMaxJobs());
        props.setMaxJobsPerUser(defaults.getMaxJobsPerUser());
        props.setMinIntervalSeconds(defaults.getMinIntervalSeconds());
    }

    /** Leaves no enabled jobs behind for the next start-up to register. */
    @AfterEach
    void cleanUp() throws Exception {
        reset();
    }

    /** The next run of this job (runs of other jobs are skipped), or null after the timeout. */
    static ScheduledJobInstanceDto awaitRun(String jobId, long millis) throws InterruptedException {
        // The remaining wait is recomputed each pass; runs of other jobs are polled and dropped,
        // not put back, so a later awaitRun for them will not see those runs.
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            ScheduledJobInstanceDto run = SchedulerTestApp.RUNS.poll(left, TimeUnit.MILLISECONDS);
            if (run != null && jobId.equals(run.getJobId())) {
                return run;
            }
        }
        return null;
    }

    String login(long userId, long orgId) throws Exception {
        return mvc.perform(post("/test/login").param("userId", "" + userId).param("orgId", "" + orgId))
                .andReturn().getResponse().getContentAsString();
    }

    JsonNode call(String token, MockHttpServletRequestBuilder req) throws Exception {
        // The body is parsed whatever the HTTP status, since refusals are reported inside the JSON
        // envelope.
        return json.readTree(mvc.perform(req.header("satoken", token)).andReturn().getResponse().getContentAsString());
    }

    JsonNode send(String token, MockHttpServletRequestBuilder req, Object body) throws Exception {
        return call(token, req.contentType("application/json").content(json.writeValueAsString(body)));
    }

    /**
     * Sets no organisation or operator, so service-level tests go straight to the service without
     * a session.
     */
    static ScheduledJobDto job(String jobType, String user, String scheduleType, String expression, Date runAt) {
        ScheduledJobDto dto = new ScheduledJobDto();
        dto.setJobType(jobType);
        dto.setJobName("job " + scheduleType);
        dto.setInput("say hello");
        dto.setCreatorUserId(user);
        dto.setScheduleType(scheduleType);
        dto.setExpression(expression);
        dto.setRunAt(runAt);
        dto.setPayload(Map.of("k", "v"));
        return dto;
    }

    TriggerKey triggerKey(String jobId) {
        return TriggerKey.triggerKey(jobId, props.getJobGroup());
    }

    Map<String, Object> row(String jobId) {
        // queryForMap throws when no row matches; column values come back as stored, hence enabled
        // is compared with 0 and 1.
        return jdbc.queryForMap("select * from scheduled_job where job_id = ?", jobId);
    }

    /**
     * Polls every 100 ms and fails the test once 15 s pass without the condition holding.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(100);
        }
    }
}
