/*
 * Checks the rules the copilot jobs rest on against the running service: the iteration budget, a
 * model that never answers, a scheduled run with nobody to ask, the tool gate, and steering
 * limits. Most tests create a task, read its event stream to the last event, wait for the end
 * status, then compare the event type, the status string or the text kept for round 1. The
 * steering test also drives the mailbox bean directly, in the order register, add, drain,
 * unregister.
 */
package com.telletro.infra.harness.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.copilot.engine.CopilotSteerMailbox;
import com.telletro.infra.harness.copilot.engine.SteerAddResult;
import com.telletro.infra.harness.copilot.schedule.CopilotScheduledJobExecutor;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on: when the ReAct loop stops, HITL waits, the tool gate, steering. */
class CopilotRulesTest extends CopilotTestBase {

    /**
     * Fires a scheduled job directly, as a trigger would, with no scheduler involved.
     */
    @Autowired CopilotScheduledJobExecutor scheduledJobExecutor;
    @Autowired CopilotSteerMailbox steerMailbox;
    @Autowired JdbcTemplate jdbc;

    @Test
    void theLoopStopsAtItsIterationBudget() throws Exception {
        // With a budget of one iteration the stream must end in ERROR, with 1/1 in the message,
        // and the task must end as failed instead of completed.
        String taskId = create("seed_echo text=again", "maxIterations", 1);
        Event end = last(stream(taskId));
        assertEquals("ERROR", end.type());
        assertTrue(end.data().path("message").asText().contains("达到最大迭代次数 1/1"), end.toString());
        assertEquals("failed", awaitEnd(taskId).path("status").asText());
    }

    @Test
    void anUnreachableModelFailsTheTaskAfterItsRetries() throws Exception {
        // Registers a provider at an address where nothing answers, so every LLM call from the
        // task fails.
        JsonNode provider = send("POST", "/api/infra/harness/llm/providers/create", Map.of("providerName", "Down",
                "providerCode", "down", "baseUrl", "http://127.0.0.1:9/v1", "apiKey", "sk-test", "modelName", "standin-chat",
                "modelAlias", "copilot-down"));
        String providerId = provider.path("data").path("id").asText();
        try {
            // Passing the new provider id as modelId points only this task at the dead endpoint.
            String taskId = create("seed_echo text=x", "modelId", providerId);
            assertEquals("ERROR", last(stream(taskId)).type());
            JsonNode s = awaitEnd(taskId);
            assertEquals("failed", s.path("status").asText(), s.toString());
            // Round 1 keeps the message about repeated LLM failures, which shows the task failed
            // in the model calls.
            assertTrue(get("/api/copilot/task/" + taskId + "/rounds/1").toString().contains("LLM 调用连续失败"));
        } finally {
            // Runs even when an assertion fails, so the provider row with this alias is not left
            // for later runs.
            jdbc.update("delete from llm_model_provider where model_alias = ?", "copilot-down");
        }
    }

    @Test
    void aScheduledRunDoesNotWaitForAUserWhoIsNotThere() throws Exception {
        // Builds what a scheduler would hand over: an ask_user input that would normally stop for
        // an answer.
        ScheduledJobInstanceDto fired = new ScheduledJobInstanceDto();
        fired.setJobId("sched_copilot_rules");
        fired.setInput("ask_user which report do you mean");
        fired.setPayloadJson("{\"modelId\":\"standin-chat\"}");
        fired.setCreatorUserId("1109001");
        fired.setOrgId(ORG);
        fired.setOperatorId(1109001L);
        String taskId = scheduledJobExecutor.execute(fired);
        // Logging in as the job's creator only after execute lets the stream and status calls read
        // that user's task.
        token = login(ORG, 1109001L);
        assertEquals("COMPLETE", last(stream(taskId)).type());
        JsonNode s = awaitEnd(taskId);
        assertEquals("completed", s.path("status").asText());
        assertFalse(s.path("waitingForInteraction").asBoolean());
        // Instead of a CLARIFICATION card, round 1 records that the session has no user who can
        // answer.
        assertTrue(get("/api/copilot/task/" + taskId + "/rounds/1").toString().contains("会话中没有可应答的用户"));
    }

    @Test
    void theToolGateDeniesWhatARuleForbids() throws Exception {
        Event denied = first(stream(create("seed_echo text=forbidden")), "TOOL_CALL_END");
        assertFalse(denied.data().path("success").asBoolean());
        assertTrue(denied.data().path("output").asText().contains("不允许回显 forbidden"), denied.toString());

        // The same tool with other text passes, so the rule depends on the argument, not just the
        // tool.
        Event allowed = first(stream(create("seed_echo text=fine")), "TOOL_CALL_END");
        assertTrue(allowed.data().path("success").asBoolean(), allowed.toString());
    }

    @Test
    void steeringNeedsARunningTaskAndHasALimit() throws Exception {
        String taskId = create("seed_echo text=done");
        stream(taskId);
        awaitEnd(taskId);
        // A task that has already ended gets outcome not_running in the body, not an error code.
        assertEquals("not_running", send("POST", "/api/copilot/task/" + taskId + "/steer", Map.of("message", "too late"))
                .path("data").path("outcome").asText());
        // A blank message is refused with HTTP 400; status400 is used because only the status code
        // matters.
        assertEquals(400, status400("/api/copilot/task/" + taskId + "/steer", Map.of("message", " ")));

        // the mailbox of a running round keeps at most its limit and hands them over once
        steerMailbox.register("steer-rule-task", 2);
        try {
            assertEquals(SteerAddResult.ACCEPTED, steerMailbox.add("steer-rule-task", "a"));
            assertEquals(SteerAddResult.ACCEPTED, steerMailbox.add("steer-rule-task", "b"));
            assertEquals(SteerAddResult.FULL, steerMailbox.add("steer-rule-task", "c"));
            assertEquals(List.of("a", "b"), steerMailbox.drain("steer-rule-task"));
            assertTrue(steerMailbox.drain("steer-rule-task").isEmpty());
        } finally {
            steerMailbox.unregister("steer-rule-task");
        }
        // Once unregistered, the id counts as not running, whatever was added before.
        assertEquals(SteerAddResult.NOT_RUNNING, steerMailbox.add("steer-rule-task", "d"));
    }

    /**
     * Posts the JSON body with the session token and returns only the HTTP status; the response
     * body is never parsed.
     */
    int status400(String path, Object body) throws Exception {
        var req = java.net.http.HttpRequest.newBuilder(uri(path)).header("satoken", token)
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body))).build();
        return http.send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode();
    }
}
