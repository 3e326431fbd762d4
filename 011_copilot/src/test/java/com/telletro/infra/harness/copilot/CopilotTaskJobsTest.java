/*
 * Drives each job of the copilot task API through the running service: messages written as a tool
 * name with arguments, such as seed_echo text=..., lead to that tool being called, so each test
 * can predict the events. A typical test creates a task, reads its event stream to the last event,
 * waits for the end status, then checks rounds, status fields or the pending interaction. Tests
 * with human-in-the-loop cards answer, steer or abort the waiting task and expect its final
 * status. The scheduling test runs from the add_scheduled_task card through the job service to a
 * run fired by hand through the executor.
 */
package com.telletro.infra.harness.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.copilot.schedule.CopilotScheduledJobExecutor;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobQueryDto;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The task jobs of /api/copilot/task, each through the service against the LLM stand-in. */
class CopilotTaskJobsTest extends CopilotTestBase {

    @Autowired CopilotScheduledJobExecutor scheduledJobExecutor;
    /**
     * Used to find the job that the confirmed schedule card created.
     */
    @Autowired IScheduledJobService scheduledJobService;

    @Test
    void createStreamsToolCallAndAnswer_thenFollowUpRoundsListAndPage() throws Exception {
        String taskId = create("seed_echo text=first-turn");
        List<Event> events = stream(taskId);
        // The first tool call end holds the tool's output, here the echoed text after its fixed
        // prefix.
        Event end = first(events, "TOOL_CALL_END");
        assertEquals("seed_echo", end.data().path("toolName").asText());
        assertEquals("[harness-domain] echo: first-turn", end.data().path("output").asText());
        assertEquals("COMPLETE", last(events).type());
        JsonNode s = awaitEnd(taskId);
        assertEquals("completed", s.path("status").asText());
        // The final answer quotes the tool result, so the round went on past the tool call.
        assertTrue(s.path("lastMessage").asText().startsWith("The tool seed_echo returned"), s.toString());

        // A follow-up on the same task starts round 2, which is streamed the same way.
        JsonNode r = followUp(taskId, "seed_echo text=second-turn");
        assertEquals(200, r.path("code").asInt(), r.toString());
        List<Event> second = stream(taskId);
        assertEquals("[harness-domain] echo: second-turn", first(second, "TOOL_CALL_END").data().path("output").asText());
        awaitEnd(taskId);

        JsonNode rounds = get("/api/copilot/task/" + taskId + "/rounds").path("data");
        assertEquals(2, rounds.path("total").asInt(), rounds.toString());
        assertEquals("seed_echo text=second-turn", get("/api/copilot/task/" + taskId + "/rounds/2").path("data").path("input").asText());
        assertTrue(get("/api/copilot/task/list").path("data").findValuesAsText("taskId").contains(taskId));
        // With page size 1, the first row is expected to be the task just used.
        JsonNode page = get("/api/copilot/task/page?pageNum=1&pageSize=1").path("data");
        assertEquals(1, page.path("rows").size());
        assertEquals(taskId, page.path("rows").get(0).path("taskId").asText());
    }

    @Test
    void confirmActionAndAskUserWaitForTheAnswer() throws Exception {
        String taskId = create("confirm_action action=archive-last-year riskLevel=high");
        Event card = last(stream(taskId));
        // A confirmation card ends the stream, and the status shows the task waiting with the
        // interaction type sensitive_confirm.
        assertEquals("SENSITIVE_CONFIRM", card.type());
        assertEquals("high", card.data().path("riskLevel").asText());
        JsonNode s = status(taskId);
        assertTrue(s.path("waitingForInteraction").asBoolean());
        assertEquals("sensitive_confirm", s.path("pendingInteractionType").asText());
        assertEquals("archive-last-year", get("/api/copilot/task/" + taskId + "/interaction").path("data").path("action").asText());

        // Declining the action still lets the round finish: the task completes with an answer
        // based on the tool result.
        JsonNode r = send("POST", "/api/copilot/task/" + taskId + "/answer",
                Map.of("interactionType", "sensitive_confirm", "confirmed", false, "reason", "not now"));
        assertEquals(200, r.path("code").asInt(), r.toString());
        JsonNode done = awaitEnd(taskId);
        assertEquals("completed", done.path("status").asText());
        assertTrue(done.path("lastMessage").asText().startsWith("The tool confirm_action returned"), done.toString());

        String asking = create("ask_user which report do you mean");
        assertEquals("CLARIFICATION", last(stream(asking)).type());
        // The clarification answer names question q1; the chosen value shows up in the text kept
        // for round 1.
        send("POST", "/api/copilot/task/" + asking + "/answer", Map.of("interactionType", "clarification",
                "answers", List.of(Map.of("questionId", "q1", "values", List.of("the weekly report")))));
        assertEquals("completed", awaitEnd(asking).path("status").asText());
        assertTrue(get("/api/copilot/task/" + asking + "/rounds/1").toString().contains("the weekly report"));
    }

    @Test
    void steerWhileWaitingWakesTheTaskWithTheNewInstruction() throws Exception {
        String taskId = create("ask_user which report do you mean");
        assertEquals("CLARIFICATION", last(stream(taskId)).type());
        // Steering a task that waits for a clarification is accepted and wakes it, replacing the
        // pending question.
        JsonNode r = send("POST", "/api/copilot/task/" + taskId + "/steer", Map.of("message", "forget it, use the monthly one", "clientMsgId", "m1"));
        assertEquals("accepted", r.path("data").path("outcome").asText(), r.toString());
        JsonNode done = awaitEnd(taskId);
        assertEquals("completed", done.path("status").asText());
        assertTrue(get("/api/copilot/task/" + taskId + "/rounds/1").toString().contains("use the monthly one"));
        JsonNode audit = get("/api/copilot/task/" + taskId + "/steer/audit").path("data");
        // The audit keeps the client message id sent with the steer.
        assertEquals("m1", audit.get(0).path("clientMsgId").asText());
    }

    @Test
    void abortStopsAWaitingTaskAndDeleteRemovesIt() throws Exception {
        String taskId = create("ask_user which report do you mean");
        assertEquals("CLARIFICATION", last(stream(taskId)).type());
        // Aborting a waiting task ends it as cancelled, not failed.
        assertEquals(200, send("POST", "/api/copilot/task/" + taskId + "/abort", null).path("code").asInt());
        assertEquals("cancelled", awaitEnd(taskId).path("status").asText());

        assertEquals(200, send("DELETE", "/api/copilot/task/" + taskId, null).path("code").asInt());
        // After deletion the status call fails with code 500.
        assertEquals(500, get("/api/copilot/task/" + taskId + "/status").path("code").asInt());
    }

    @Test
    void compressSummarisesOldTurnsOnlyWhenThereAreEnough() throws Exception {
        String taskId = create("seed_echo text=one");
        stream(taskId);
        awaitEnd(taskId);
        // Four messages so far: nothing old enough to summarise yet.
        JsonNode early = send("POST", "/api/copilot/task/" + taskId + "/context/compress", null);
        // With four messages there are no old turns to summarise, so compress fails with code 500.
        assertEquals(500, early.path("code").asInt(), early.toString());

        // Two more rounds make enough history for compress to succeed.
        for (String text : List.of("two", "three")) {
            followUp(taskId, "seed_echo text=" + text);
            stream(taskId);
            awaitEnd(taskId);
        }
        JsonNode r = send("POST", "/api/copilot/task/" + taskId + "/context/compress", null);
        assertEquals(200, r.path("code").asInt(), r.toString());
        assertTrue(status(taskId).path("contextCompressCount").asInt() >= 1);
    }

    @Test
    void addScheduledTaskCreatesAJobThatRunsAsACopilotTask() throws Exception {
        // A once-only schedule at a far-future time, so the job only runs when fired by hand
        // below.
        String taskId = create("add_scheduled_task name=echo-job input='seed_echo text=from-job' schedule_type=once expression='2099-01-01 09:00:00'");
        Event card = last(stream(taskId));
        assertEquals("SCHEDULE_CONFIG", card.type());
        // The card carries the job input, for the user to confirm.
        assertEquals("seed_echo text=from-job", card.data().path("input").asText());
        send("POST", "/api/copilot/task/" + taskId + "/answer", Map.of("interactionType", "schedule_confirm", "confirmed", true));
        assertEquals("completed", awaitEnd(taskId).path("status").asText());

        ScheduledJobQueryDto query = new ScheduledJobQueryDto();
        // Jobs are looked up by the creator, the task's user, then by name.
        query.setCreatorUserId(status(taskId).path("userId").asText());
        ScheduledJobDto job = scheduledJobService.listJobs(query).stream()
                .filter(j -> "echo-job".equals(j.getJobName())).findFirst().orElseThrow();
        // The job type must be the executor's, so the scheduler hands it to the copilot executor.
        assertEquals(CopilotScheduledJobExecutor.JOB_TYPE, job.getJobType());

        // Copies the job's fields into an instance, as the scheduler would when the job fires.
        ScheduledJobInstanceDto fired = new ScheduledJobInstanceDto();
        fired.setJobId(job.getJobId());
        fired.setInput(job.getInput());
        fired.setPayloadJson(json.writeValueAsString(job.getPayload()));
        fired.setCreatorUserId(job.getCreatorUserId());
        fired.setOrgId(job.getOrgId());
        fired.setOperatorId(job.getOperatorId());
        String runTask = scheduledJobExecutor.execute(fired);
        JsonNode run = awaitEnd(runTask);
        assertEquals("completed", run.path("status").asText());
        // The run is marked as scheduled and linked to the job id, and it ran the stored input.
        assertEquals("scheduled", run.path("source").asText());
        assertEquals(job.getJobId(), run.path("scheduledJobId").asText());
        assertTrue(run.path("lastMessage").asText().contains("seed_echo"), run.toString());
    }

    @Test
    void aNamedExpertSuiteLoadsItsSkillsAndAnUnknownOneLoadsNothing() throws Exception {
        // A base-36 tag from the nanosecond clock keeps skill and suite names unique across runs.
        String tag = Long.toString(System.nanoTime(), 36);
        String skillId = send("POST", "/api/infra/harness/skill/create", Map.of("skillName", "suite-skill-" + tag,
                "skillCode", "suite-skill-" + tag, "markdownContent", "# weekly report steps")).path("data").path("id").asText();
        // Only published skills and suites can be loaded, so both are published before use.
        send("PUT", "/api/infra/harness/skill/publish/" + skillId, null);
        String suiteId = send("POST", "/api/infra/harness/expertSuite/create", Map.of("suiteName", "suite-" + tag,
                "suiteCode", "suite-" + tag, "skillIds", List.of(skillId))).path("data").path("id").asText();
        send("PUT", "/api/infra/harness/expertSuite/publish/" + suiteId, null);

        String taskId = create("seed_echo text=with-suite", "suiteNames", List.of("suite-" + tag));
        List<Event> events = stream(taskId);
        assertTrue(first(events, "ENV_PREPARE_READY").data().toString().contains("suite-skill-" + tag), events.toString());
        // The skill file lands in the sandbox under skills/ and the skill code.
        assertTrue(get("/api/copilot/sandbox/" + taskId + "/files").path("data").toString()
                .contains("skills/suite-skill-" + tag + "/SKILL.md"));

        // An unknown suite name does not fail the task: it completes, and no skill of this test is
        // loaded.
        String unknown = create("seed_echo text=no-suite", "suiteNames", List.of("no-such-suite-" + tag));
        List<Event> plain = stream(unknown);
        assertEquals("COMPLETE", last(plain).type());
        assertFalse(first(plain, "ENV_PREPARE_READY").data().toString().contains("suite-skill-" + tag));
    }

    @Test
    void anUnpaidOrgStopsAtTheTrialCheck() throws Exception {
        // This org is expected to be past its trial, so creation must be refused with code 500.
        token = login(1102L, 1102001L);
        JsonNode r = send("POST", "/api/copilot/task", Map.of("userMessage", "seed_echo text=x", "modelId", "standin-chat"));
        assertEquals(500, r.path("code").asInt(), r.toString());
        assertTrue(r.path("msg").asText().contains("试用期已结束"), r.toString());
        // A refused creation leaves no task in the list.
        assertFalse(get("/api/copilot/task/list").path("data").elements().hasNext());
    }
}
