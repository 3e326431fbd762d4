/*
 * Drives the REST endpoints under API through MockMvc, signing users in with the test login
 * endpoint and passing the returned token, then checks each response against the scheduled_job row
 * and the Quartz trigger. Responses are a JSON envelope of code, msg and data, and a refusal comes
 * back as code 500 with its text in msg. The tests cover creating each schedule type, owner fields
 * taken from the session, paging and filters of the list, detail, update, delete, pause and
 * resume, and a manual run.
 */
package com.telletro.infra.harness.scheduler;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Trigger;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/** The jobs of /api/infra/harness/scheduledJob, signed in. */
class ScheduledJobApiTest extends SchedulerTestBase {

    static final String API = "/api/infra/harness/scheduledJob";

    /**
     * Map.of refuses null values, so the optional expression and runAt go into a mutable copy only
     * when they are given.
     */
    Map<String, Object> body(String jobType, String scheduleType, String expression, Long runAt) {
        Map<String, Object> m = new HashMap<>(Map.of("jobType", jobType, "jobName", "daily " + scheduleType,
                "input", "summarize news", "scheduleType", scheduleType, "payload", Map.of("modelId", "m1")));
        if (expression != null) m.put("expression", expression);
        if (runAt != null) m.put("runAt", runAt);
        return m;
    }

    /**
     * Fails with the whole response if the code is not 200, otherwise returns the new jobId from
     * data.
     */
    String create(String token, Map<String, Object> body) throws Exception {
        JsonNode r = send(token, post(API), body);
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.path("data").path("jobId").asText();
    }

    @Test
    void createsEachScheduleTypeAndListsOnlyOwnJobs() throws Exception {
        // User 101 in organisation 7; the session supplies creator, org and operator for every job
        // this user creates.
        String alice = login(101, 7);
        long inOneHour = System.currentTimeMillis() + 3_600_000;
        JsonNode once = send(alice, post(API), body("test_echo", "once", null, inOneHour)).path("data");
        assertEquals("101", once.path("creatorUserId").asText());
        assertEquals(7, once.path("orgId").asLong());
        assertEquals("human", once.path("source").asText());
        // runAt is sent as epoch milliseconds and is echoed back as the expression.
        assertEquals(String.valueOf(inOneHour), once.path("expression").asText());
        JsonNode cron = send(alice, post(API), body("test_echo", "cron", "0 9 * * *", null)).path("data");
        // Five-field cron "0 9 * * *" becomes six-field Quartz form, with ? in the day-of-week
        // field.
        assertEquals("0 0 9 * * ?", cron.path("cronExpression").asText());
        JsonNode interval = send(alice, post(API), body("test_echo", "interval", "3600s", null)).path("data");
        assertEquals(3600, interval.path("intervalSeconds").asLong());
        // Every schedule type starts enabled, gets a next fire time and has a Quartz trigger keyed
        // by its jobId.
        for (JsonNode j : new JsonNode[]{once, cron, interval}) {
            assertTrue(j.path("enabled").asBoolean());
            assertFalse(j.path("nextFireTime").isNull(), j.toString());
            assertNotNull(scheduler.getTrigger(triggerKey(j.path("jobId").asText())));
        }
        // The body claims creator 101 and organisation 8; the response for user 102 shows the
        // session values 102, 7 and 102 replace whatever the body claimed.
        Map<String, Object> claimed = body("test_echo", "cron", "0 0 10 * * ?", null);
        claimed.putAll(Map.of("creatorUserId", "101", "orgId", 8, "operatorId", 101));
        JsonNode bob = send(login(102, 7), post(API), claimed).path("data");
        assertEquals("102", bob.path("creatorUserId").asText());
        assertEquals(7, bob.path("orgId").asLong());
        assertEquals(102, bob.path("operatorId").asLong());

        // User 101 sees a total of 3, only their own jobs and not user 102's, while pageSize 2
        // caps the records at 2.
        JsonNode page = call(alice, get(API + "/list").param("pageNum", "1").param("pageSize", "2")).path("data");
        assertEquals(3, page.path("total").asInt());
        assertEquals(2, page.path("records").size());
        // The keyword matches only the job named "daily interval".
        assertEquals(1, call(alice, get(API + "/list").param("keyword", "interval")).path("data").path("total").asInt());
        // Passing creatorUserId=102 does not widen the list: the total stays at user 101's three
        // jobs.
        assertEquals(3, call(alice, get(API + "/list").param("creatorUserId", "102")).path("data").path("total").asInt());
    }

    @Test
    void detailReturnsTheJobOrSaysItIsMissing() throws Exception {
        String token = login(101, 7);
        String jobId = create(token, body("test_echo", "cron", "0 0 9 * * ?", null));
        JsonNode detail = call(token, get(API + "/" + jobId));
        // The payload map is stored and returned as a nested JSON object.
        assertEquals("m1", detail.path("data").path("payload").path("modelId").asText());
        assertEquals("定时任务不存在", call(token, get(API + "/sched_none")).path("msg").asText());
    }

    @Test
    void badCronIsRefusedAndLeavesNoRow() throws Exception {
        // Hour 25 is out of range; the refusal arrives as code 500 and no row is written.
        JsonNode r = send(login(101, 7), post(API), body("test_echo", "cron", "0 0 25 * * ?", null));
        assertEquals(500, r.path("code").asInt());
        assertTrue(r.path("msg").asText().contains("cron 表达式非法"), r.toString());
        assertEquals(0, jdbc.queryForObject("select count(*) from scheduled_job", Integer.class));
    }

    @Test
    void updateReschedulesTheTrigger() throws Exception {
        String token = login(101, 7);
        String jobId = create(token, body("test_echo", "cron", "0 0 9 * * ?", null));
        // A partial update keeps the cron type and replaces the Quartz trigger's expression along
        // with the name.
        JsonNode r = send(token, put(API), Map.of("jobId", jobId, "jobName", "renamed", "expression", "0 30 10 * * ?"));
        assertEquals(200, r.path("code").asInt(), r.toString());
        assertEquals("renamed", row(jobId).get("job_name"));
        assertEquals("0 30 10 * * ?", ((CronTrigger) scheduler.getTrigger(triggerKey(jobId))).getCronExpression());
        // switching type drops the cron fields
        send(token, put(API), Map.of("jobId", jobId, "scheduleType", "interval", "expression", "900"));
        assertNull(row(jobId).get("cron_expression"));
        assertEquals(900L, ((Number) row(jobId).get("interval_seconds")).longValue());
    }

    @Test
    void deleteRemovesRowAndQuartzJob() throws Exception {
        String token = login(101, 7);
        String jobId = create(token, body("test_echo", "interval", "600", null));
        assertEquals(200, call(token, delete(API + "/" + jobId)).path("code").asInt());
        assertEquals(0, jdbc.queryForObject("select count(*) from scheduled_job", Integer.class));
        assertFalse(scheduler.checkExists(JobKey.jobKey(jobId, props.getJobGroup())));
        // Deleting the same job again is refused with code 500 because the row is gone.
        assertEquals(500, call(token, delete(API + "/" + jobId)).path("code").asInt());
    }

    @Test
    void pauseAndResume() throws Exception {
        String token = login(101, 7);
        String jobId = create(token, body("test_echo", "cron", "0 0 9 * * ?", null));
        // Pausing disables the row, clears next_fire_time and pauses the Quartz trigger; resuming
        // reverses all three.
        assertEquals("已暂停", call(token, put(API + "/" + jobId + "/pause")).path("msg").asText());
        assertEquals(0, row(jobId).get("enabled"));
        assertNull(row(jobId).get("next_fire_time"));
        assertEquals(Trigger.TriggerState.PAUSED, scheduler.getTriggerState(triggerKey(jobId)));

        assertEquals("已启用", call(token, put(API + "/" + jobId + "/resume")).path("msg").asText());
        assertEquals(1, row(jobId).get("enabled"));
        assertNotNull(row(jobId).get("next_fire_time"));
        assertEquals(Trigger.TriggerState.NORMAL, scheduler.getTriggerState(triggerKey(jobId)));
    }

    @Test
    void runNowFiresOnceThroughTheExecutor() throws Exception {
        String token = login(101, 7);
        String jobId = create(token, body("test_echo", "cron", "0 0 9 * * ?", null));
        // The job is due only at 09:00, so the run observed here must come from runNow.
        assertEquals(200, call(token, post(API + "/" + jobId + "/runNow")).path("code").asInt());
        var run = awaitRun(jobId, 15_000);
        assertNotNull(run);
        // The instance carries the manual flag, the job's input, organisation 7 from the session
        // and the payload as compact JSON.
        assertTrue(run.isManualFired());
        assertEquals("summarize news", run.getInput());
        assertEquals(7L, run.getOrgId());
        assertEquals("{\"modelId\":\"m1\"}", run.getPayloadJson());
        await(() -> "success".equals(row(jobId).get("last_status")));
        // The executor's return value is stored as last_instance_id, and a manual run leaves the
        // job enabled.
        assertEquals("run-" + jobId, row(jobId).get("last_instance_id"));
        assertEquals(1, row(jobId).get("enabled"));
    }
}
