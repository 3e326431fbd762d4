/*
 * Drives the assistant HTTP API end to end, each test as a freshly created and signed-in user with
 * no profile yet. It covers the profile lifecycle, goals and their plan runs, adopting and
 * ignoring plan items, suggested questions, and the move of old profile columns into a default
 * goal. ok and error unwrap the response envelope by its code, 200 or 500. Plan runs are started
 * three ways: through the replan endpoint, through the plan executor with a hand-built scheduler
 * job, or by calling the submit tools directly with a context tied to a running run. Each test
 * deletes its profile before it ends.
 */
package com.telletro.infra.harness.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.copilot.assistant.executor.AssistantGoalMigrator;
import com.telletro.infra.harness.copilot.assistant.executor.AssistantPlanExecutor;
import com.telletro.infra.harness.copilot.tools.assistant.CopilotAssistantPlanSubmitToolProvider;
import com.telletro.infra.harness.copilot.tools.assistant.CopilotAssistantQuestionSubmitToolProvider;
import com.telletro.infra.harness.copilot.tools.assistant.CopilotQuestionItemParam;
import com.telletro.infra.harness.copilot.tools.assistant.CopilotQuestionSubmitRequest;
import com.telletro.infra.harness.copilot.tools.assistant.CopilotPlanItemParam;
import com.telletro.infra.harness.copilot.tools.assistant.CopilotPlanSubmitRequest;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.ToolCallResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /api/infra/harness/assistant, its plan runs through the scheduler and the LLM stand-in, and the assistant tools from a chat. */
class AssistantJobsTest extends CopilotTestBase {

    static final String API = "/api/infra/harness/assistant";

    /**
     * These beans are called directly rather than over HTTP. The executor runs a scheduler job
     * payload, the migrator moves old profile columns into goals, and the two tool providers are
     * invoked as a plan run's model would invoke them.
     */
    @Autowired AssistantPlanExecutor executor;
    @Autowired AssistantGoalMigrator migrator;
    @Autowired CopilotAssistantQuestionSubmitToolProvider questionTool;
    @Autowired CopilotAssistantPlanSubmitToolProvider planTool;
    @Autowired JdbcTemplate jdbc;

    /**
     * The account id created for the current test. freshUser sets it together with the token that
     * send and get use.
     */
    long user;

    @BeforeEach
    void freshUser() throws Exception {
        // fresh() hands out a new account id each time, so a profile or goal left behind by
        // another test cannot collide with this one.
        user = CopilotServicesJobsTest.fresh();
        token = login(ORG, user);
    }

    /**
     * A goal instruction that makes the stand-in (which calls the offered tool sharing most words
     * with the request) submit one plan item with this title.
     */
    static String submitOne(String title) throws Exception {
        // Reads the description of submit_plan_item's CopilotTool annotation by reflection, so the
        // instruction always carries the tool's current wording.
        String description = CopilotAssistantPlanSubmitToolProvider.class.getMethod("submit_plan_item",
                CopilotToolContext.class, CopilotPlanItemParam.class, String.class).getAnnotation(CopilotTool.class).description();
        // For example, submitOne("Stock-below-safety-line") yields an instruction whose run
        // submits one urgent item with that title, confidence 80 and the evidence text.
        return "submit_plan_item title=" + title + " urgency=urgent confidence=80 evidence=SKU-7-left-3 " + description;
    }

    JsonNode ok(JsonNode r) {
        // The whole response goes into the failure message, so a failing call shows what the
        // server returned.
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.path("data");
    }

    String error(JsonNode r) {
        // Failures arrive as code 500 with the text in msg. Tests match that text by a fragment.
        assertEquals(500, r.path("code").asInt(), r.toString());
        return r.path("msg").asText();
    }

    String openGoal(String name, String instruction) throws Exception {
        // 3600 seconds is the minimum interval reported by /meta, so a goal opened here passes the
        // interval check.
        return ok(send("POST", API + "/goal/open", Map.of("goalName", name, "instruction", instruction,
                "scheduleType", "interval", "expression", "3600"))).path("goalId").asText();
    }

    @Test
    void profileOpenUpdatePauseResumeDelete() throws Exception {
        JsonNode meta = ok(get(API + "/meta"));
        assertEquals(3600, meta.path("limits").path("minIntervalSeconds").asInt());
        // No profile exists yet, so /mine answers without a data field.
        assertTrue(get(API + "/mine").path("data").isMissingNode());

        // The padded name " Ann " comes back trimmed to "Ann".
        JsonNode opened = ok(send("POST", API + "/open", Map.of("assistantName", " Ann ", "quietHours", "23:00-07:00", "avatarKey", "av03")));
        assertEquals("Ann", opened.path("assistantName").asText());
        // A second open is refused, and the message names the profile that already exists.
        assertTrue(error(send("POST", API + "/open", Map.of("assistantName", "Bob"))).startsWith("你已经有一个副驾了（Ann"));
        // The quiet-hours text must hold valid times, so an hour of 25 is rejected. The next call
        // rejects a 65-character name, and its message cites the 64 limit.
        assertTrue(error(send("PUT", API + "/update", Map.of("assistantName", "Ann", "quietHours", "25:00-07:00"))).contains("免打扰"));
        assertTrue(error(send("PUT", API + "/update", Map.of("assistantName", "x".repeat(65)))).contains("64"));

        JsonNode updated = ok(send("PUT", API + "/update", Map.of("assistantName", "Ann", "personaPrompt", "brief and direct")));
        assertEquals("brief and direct", updated.path("personaPrompt").asText());
        // fields the update left out are cleared in the row, not only in the answer
        JsonNode row = ok(get(API + "/mine"));
        // asText(null) gives null both for a missing field and for a JSON null, so either form
        // passes.
        assertNull(row.path("quietHours").asText(null), row.toString());
        assertNull(row.path("avatarKey").asText(null), row.toString());
        // pause and resume return the profile, and its enabled flag goes to 0 and then back to 1.
        assertEquals(0, ok(send("PUT", API + "/pause", null)).path("enabled").asInt());
        assertEquals(1, ok(send("PUT", API + "/resume", null)).path("enabled").asInt());

        ok(send("DELETE", API + "/delete", null));
        assertTrue(get(API + "/mine").path("data").isMissingNode());
        // Once the profile is deleted, a second delete fails because there is no profile.
        assertTrue(error(send("DELETE", API + "/delete", null)).contains("还没有开通副驾"));
    }

    @Test
    void goalsPlanBoardAdoptIgnoreRunsAndQuestions() throws Exception {
        // A goal cannot be opened before a profile exists.
        assertTrue(error(send("POST", API + "/goal/open", Map.of("goalName", "g", "instruction", "i",
                "scheduleType", "interval", "expression", "3600"))).contains("还没有开通副驾"));
        ok(send("POST", API + "/open", Map.of("assistantName", "Ann")));
        String stock = openGoal("stock", submitOne("Stock-below-safety-line"));
        String cash = openGoal("cash", submitOne("Cash-runway-under-a-month"));
        // 60 seconds is below the 3600-second minimum.
        assertTrue(error(send("POST", API + "/goal/open", Map.of("goalName", "fast", "instruction", "i",
                "scheduleType", "interval", "expression", "60"))).contains("最小触发间隔"));
        // A goal name must be unique within the profile, even when the cadence differs.
        assertTrue(error(send("POST", API + "/goal/open", Map.of("goalName", "stock", "instruction", "i",
                "scheduleType", "interval", "expression", "7200"))).contains("已经有一个目标叫「stock」"));
        // Goals are listed in the order they were opened.
        assertEquals(List.of("stock", "cash"), names(ok(get(API + "/goal/list"))));

        // each new goal's shadow job fires once through the scheduler; a manual replan runs it again
        for (String goal : List.of(stock, cash)) {
            // replan answers with the id of the manual run's task. stream reads its events to the
            // end and awaitEnd waits for the final status, so the board is filled before it is
            // read.
            String taskId = ok(send("POST", API + "/plan/replan?goalId=" + goal, null)).asText();
            stream(taskId);
            awaitEnd(taskId);
        }
        JsonNode today = ok(get(API + "/plan/today"));
        List<String> titles = today.path("items").findValuesAsText("title");
        // The test does not fix the board's order, so the titles are sorted before they are
        // compared.
        assertEquals(List.of("Cash-runway-under-a-month", "Stock-below-safety-line"), titles.stream().sorted().toList(), today.toString());
        JsonNode runs = ok(get(API + "/runs?goalId=" + stock));
        // The stock goal's runs include both the scheduled first fire and the manual replan.
        assertTrue(runs.findValuesAsText("triggerType").containsAll(List.of("manual", "scheduled")), runs.toString());
        assertTrue(runs.findValuesAsText("status").contains("completed"), runs.toString());

        JsonNode page = ok(get(API + "/plan/list?pageNum=1&pageSize=10&keyword=Stock"));
        assertEquals(1, page.path("records").size(), page.toString());
        String stockItem = page.path("records").get(0).path("id").asText();
        String cashItem = ok(get(API + "/plan/list?keyword=Cash")).path("records").get(0).path("id").asText();

        // A params value of 2001 characters is refused, and the message includes 2001.
        assertTrue(error(send("POST", API + "/plan/adopt", Map.of("id", stockItem, "params", "y".repeat(2001)))).contains("2001"));
        JsonNode adopted = ok(send("POST", API + "/plan/adopt", Map.of("id", stockItem, "params", "order 800 units")));
        assertEquals("adopted", adopted.path("status").asText());
        // Adopting an item starts a task whose id begins with task_.
        assertTrue(adopted.path("taskId").asText().startsWith("task_"), adopted.toString());
        // An item can be handled only once. Adopting it again, or ignoring it again, fails with
        // the same message.
        assertTrue(error(send("POST", API + "/plan/adopt", Map.of("id", stockItem))).contains("已经处理过了"));
        assertEquals("ignored", ok(send("PUT", API + "/plan/ignore?id=" + cashItem, null)).path("status").asText());
        assertTrue(error(send("PUT", API + "/plan/ignore?id=" + cashItem, null)).contains("已经处理过了"));

        ok(send("PUT", API + "/goal/pause?goalId=" + cash, null));
        // Index 1 is the cash goal, the second in opening order.
        assertEquals(0, ok(get(API + "/goal/list")).get(1).path("enabled").asInt());
        ok(send("PUT", API + "/goal/resume?goalId=" + cash, null));
        // An update can rename the goal, replace its instruction and switch its schedule from
        // interval to cron.
        JsonNode renamed = ok(send("PUT", API + "/goal/update", Map.of("goalId", cash, "goalName", "cash flow",
                "instruction", "watch the cash", "scheduleType", "cron", "expression", "0 0 9 * * ?")));
        assertEquals("cash flow", renamed.path("goalName").asText());
        ok(send("DELETE", API + "/goal/delete?goalId=" + cash, null));
        assertEquals(List.of("stock"), names(ok(get(API + "/goal/list"))));
        ok(send("DELETE", API + "/delete", null));
    }

    /**
     * The submit tools as the plan run's model calls them (the stand-in fills arrays of objects
     * with empty ones): a round keeps its goal's item limit, and bad entries drop alone.
     */
    @Test
    void submittedItemsKeepTheRoundLimitAndQuestionsAreListedAndClicked() throws Exception {
        ok(send("POST", API + "/open", Map.of("assistantName", "Ann")));
        // maxItemsPerPlan 1 allows one plan item per round for this goal.
        String goal = ok(send("POST", API + "/goal/open", Map.of("goalName", "one-a-round", "instruction", "seed_echo text=plan",
                "scheduleType", "interval", "expression", "3600", "maxItemsPerPlan", 1))).path("goalId").asText();
        // Builds a tool context for this user in ORG under the task id task_q. The run-id
        // attribute ties the calls to the goal's running run, so the items count against that
        // run's round.
        CopilotToolContext ctx = new CopilotToolContext("task_q", null, ORG, user, String.valueOf(user), null, List.of());
        ctx.setAttribute(CopilotToolContext.KEY_ASSISTANT_RUN_ID, runningRun(goal));

        CopilotPlanSubmitRequest items = new CopilotPlanSubmitRequest();
        // Four items go in. The assertions expect one to land, two to be dropped for breaking the
        // contract, and one to be turned away because the round's single slot is taken. Only "Late
        // invoices" reaches the board.
        items.setItems(List.of(item("Late invoices", "urgent", 90), item("Odd urgency", "asap", 50),
                item("Stock check", "notice", 101), item("Overdue report", "important", null)));
        ToolCallResult landed = planTool.submit_plan_items(ctx, items);
        assertTrue(landed.getOutput().contains("新增上屏 1 条") && landed.getOutput().contains("2 条不合契约被丢弃")
                && landed.getOutput().contains("1 条超出本轮名额"), landed.getOutput());
        assertEquals(List.of("Late invoices"), ok(get(API + "/plan/list?goalId=" + goal)).path("records").findValuesAsText("title"));

        CopilotQuestionSubmitRequest request = new CopilotQuestionSubmitRequest();
        List<CopilotQuestionItemParam> questions = new ArrayList<>();
        // The whitespace-only question is dropped, so two of the three land.
        for (String q : List.of("Which SKUs fall below the line this week?", "How long does the cash last?", "  ")) {
            CopilotQuestionItemParam question = new CopilotQuestionItemParam();
            question.setQuestion(q);
            questions.add(question);
        }
        request.setQuestions(questions);
        ToolCallResult result = questionTool.submit_suggested_questions(ctx, request);
        assertTrue(result.isSuccess() && result.getOutput().contains("新增上屏 2"), result.getOutput());

        JsonNode latest = ok(get(API + "/question/latest"));
        assertEquals(2, latest.size(), latest.toString());
        // Marking the first question clicked returns it with clickedTime set. An unknown question
        // id fails.
        JsonNode clicked = ok(send("PUT", API + "/question/clicked?questionId=" + latest.get(0).path("id").asText(), null));
        assertTrue(clicked.path("clickedTime").asText().length() > 0, clicked.toString());
        assertTrue(error(send("PUT", API + "/question/clicked?questionId=q_nope", null)).contains("不存在"));
        ok(send("DELETE", API + "/delete", null));
    }

    static CopilotPlanItemParam item(String title, String urgency, Integer confidence) {
        CopilotPlanItemParam item = new CopilotPlanItemParam();
        item.setTitle(title);
        item.setUrgency(urgency);
        item.setConfidence(confidence);
        return item;
    }

    /** The id of the goal's run that is still running (the one its shadow job started). */
    String runningRun(String goalId) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds, because the run started by the goal's
        // job comes up asynchronously.
        for (int i = 0; i < 100; i++) {
            for (JsonNode run : ok(get(API + "/runs?goalId=" + goalId))) {
                if ("running".equals(run.path("status").asText())) return run.path("id").asText();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no running run of " + goalId);
    }

    @Test
    void planExecutorFiresFromAJobAndKeepsTheRules() throws Exception {
        // Quiet hours from 00:00 to 23:59 cover almost the whole day, so scheduled fires during
        // the test fall inside them.
        String assistantId = ok(send("POST", API + "/open", Map.of("assistantName", "Ann", "quietHours", "00:00-23:59")))
                .path("assistantId").asText();
        String goal = openGoal("nightly", "seed_echo text=plan");

        ScheduledJobInstanceDto job = new ScheduledJobInstanceDto();
        job.setJobId("job_test");
        // The payload names the assistant and the goal, as a scheduled job for the goal would.
        job.setPayloadJson("{\"assistantId\":\"" + assistantId + "\",\"goalId\":\"" + goal + "\"}");
        // a scheduled fire inside the quiet hours is skipped; the goal's own first fire already was, and a goal's skip is kept once a day
        assertNull(executor.execute(job));
        JsonNode skipped = ok(get(API + "/runs?goalId=" + goal));
        // Two fires were skipped, the goal's own first fire and this one, yet only one run is
        // recorded.
        assertEquals(1, skipped.size(), skipped.toString());
        assertTrue(skipped.get(0).path("failReason").asText().contains("免打扰"), skipped.toString());

        // fired by hand the quiet hours do not count, a paused goal does
        job.setManualFired(true);
        ok(send("PUT", API + "/goal/pause?goalId=" + goal, null));
        // A manual fire of a paused goal returns no task id, and it records a run whose failReason
        // marks the goal as paused.
        assertNull(executor.execute(job));
        JsonNode runs = ok(get(API + "/runs?goalId=" + goal));
        assertTrue(runs.findValuesAsText("failReason").stream().anyMatch(r -> r.contains("已停用")), runs.toString());
        ok(send("PUT", API + "/goal/resume?goalId=" + goal, null));
        // Once the goal is resumed, the manual fire ignores the quiet hours and returns a task id,
        // and that task streams to COMPLETE.
        String taskId = executor.execute(job);
        assertTrue(taskId.startsWith("task_"), taskId);
        assertEquals("COMPLETE", last(stream(taskId)).type());

        job.setPayloadJson("{\"assistantId\":\"" + assistantId + "\"}");
        // A payload without a goalId starts nothing. An empty payload throws because it has no
        // assistantId.
        assertNull(executor.execute(job));
        job.setPayloadJson("{}");
        assertTrue(assertThrows(() -> executor.execute(job)).contains("没有 assistantId"));
        ok(send("DELETE", API + "/delete", null));
    }

    static List<String> names(JsonNode goals) {
        List<String> names = new ArrayList<>();
        goals.forEach(g -> names.add(g.path("goalName").asText()));
        return names;
    }

    /**
     * Wraps JUnit's assertThrows and returns the exception message, so callers can match its text.
     */
    static String assertThrows(org.junit.jupiter.api.function.Executable call) {
        return org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class, call).getMessage();
    }

    @Test
    void profilesOfBeforeGoalsGetADefaultGoalFromTheirOldColumns() throws Exception {
        // Adds the old profile columns if they are missing, so the migrator has data to move. The
        // finally block drops them again.
        jdbc.execute("alter table assistant_profile add column if not exists planning_instruction text, "
                + "add column if not exists schedule_type varchar(32), add column if not exists expression varchar(128), "
                + "add column if not exists fire_on_start int, add column if not exists max_items_per_plan int, "
                + "add column if not exists scheduled_job_id varchar(64)");
        try {
            ok(send("POST", API + "/open", Map.of("assistantName", "Old")));
            // The first user gets a full old cadence: an instruction, an interval of 7200 and 3
            // items per plan.
            jdbc.update("update assistant_profile set planning_instruction = ?, schedule_type = ?, expression = ?, "
                    + "max_items_per_plan = ? where account_id = ?", "check the stock", "interval", "7200", 3, String.valueOf(user));
            String first = token;
            long second = CopilotServicesJobsTest.fresh();
            token = login(ORG, second);
            ok(send("POST", API + "/open", Map.of("assistantName", "NoCadence")));
            // The second user gets an instruction but no schedule type or expression, and the
            // migrator creates no goal for them.
            jdbc.update("update assistant_profile set planning_instruction = ? where account_id = ?", "check", String.valueOf(second));

            migrator.run(null);
            // This still runs as the second user, whose goal list stays empty.
            assertEquals(0, ok(get(API + "/goal/list")).size());
            ok(send("DELETE", API + "/delete", null));
            token = first;
            JsonNode goals = ok(get(API + "/goal/list"));
            // The first user's default goal keeps the old expression and item limit.
            assertEquals("默认目标", goals.get(0).path("goalName").asText(), goals.toString());
            assertEquals("7200", goals.get(0).path("expression").asText());
            assertEquals(3, goals.get(0).path("maxItemsPerPlan").asInt());
            ok(send("DELETE", API + "/delete", null));
        } finally {
            jdbc.execute("alter table assistant_profile drop column if exists planning_instruction, drop column if exists schedule_type, "
                    + "drop column if exists expression, drop column if exists fire_on_start, drop column if exists max_items_per_plan, "
                    + "drop column if exists scheduled_job_id");
        }
    }
}
