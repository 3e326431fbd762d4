/*
 * Runs two service nodes against one database and one Redis. Node A is the test's own context.
 * Node B is started once, in the first @BeforeEach, on a random port with its own scheduler name
 * and a limit of one task per organisation. B and the fire-on-start goal live in static fields
 * that span the tests, and @Order fixes the test order, so only the last test stops B. signInBoth,
 * onA and onB swap the inherited port and token fields, so the same request helpers can target
 * either node.
 */
package com.telletro.infra.harness.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.copilot.cluster.CopilotClusterQuota;
import com.telletro.infra.harness.copilot.engine.CopilotNodeLease;
import com.telletro.infra.stubs.platform.PlatformServicesServer;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cluster mode on the machine's Redis: this test's service is node A; node B is a second
 * instance on its own port and the same database, started here (one task per organisation).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CopilotClusterTest extends CopilotNodeTestBase {

    /**
     * Static so that B starts only once for the whole class. It is set back to null after the last
     * test closes it.
     */
    static ConfigurableApplicationContext nodeB;
    static int portB;
    static long starter;
    /**
     * This goal is opened before B starts, so B's startup can plan it.
     */
    static String fireOnStartGoal;

    @Autowired CopilotNodeLease lease;
    @Autowired CopilotClusterQuota quota;
    @Autowired StringRedisTemplate redis;

    int portA;
    String tokenA;
    String tokenB;
    long user;

    @BeforeEach
    void startNodeB() throws Exception {
        // Only the first test to run finds nodeB null and builds the setup.
        if (nodeB == null) {
            // a goal that asks to be planned once whenever a node starts
            starter = CopilotServicesJobsTest.fresh();
            token = login(ORG, starter);
            send("POST", "/api/infra/harness/assistant/open", Map.of("assistantName", "Starter"));
            // Sent to node A, because port still holds A's value here. The goal uses a daily cron
            // and sets fireOnStart.
            fireOnStartGoal = send("POST", "/api/infra/harness/assistant/goal/open", Map.of("goalName", "morning",
                    "instruction", "seed_echo text=good-morning", "scheduleType", "cron", "expression", "0 0 9 * * ?",
                    "fireOnStart", 1)).path("data").path("goalId").asText();
            // B shares the base class's cluster key prefix and short heartbeat and slot times, so
            // both nodes see the same leases and quota keys. server.port=0 picks a free port.
            nodeB = new SpringApplicationBuilder(CopilotTestApp.class).properties(
                    "server.port=0",
                    // Quartz keeps data sources by scheduler name in the JVM: B's own name keeps A's when B stops
                    "telletro.scheduler.instance-name=Harness-Quartz-CopilotNodeB",
                    "agent.max-concurrent-tasks-per-org=1",
                    "agent.llm.base-url=" + llmUrl(),
                    "telletro.platform.url=http://127.0.0.1:" + PLATFORM.getAddress().getPort(),
                    "telletro.sandbox.host=127.0.0.1:" + SANDBOX.getAddress().getPort(),
                    "telletro.sandbox.host-root-dir=" + SANDBOX_ROOT,
                    "telletro.sandbox.root-dir=" + SANDBOX_ROOT,
                    "copilot.cluster.key-prefix=copilot-it11",
                    "copilot.node.heartbeat-ttl-seconds=2",
                    "copilot.node.heartbeat-interval-ms=500",
                    "copilot.cluster.quota-slot-ttl-seconds=2",
                    "copilot.cluster.quota-renew-interval-ms=500").run();
            // Port 0 was requested, so B's real port is read back from its web server.
            portB = ((ServletWebServerApplicationContext) nodeB).getWebServer().getPort();
        }
        // Remembers A's port, which signInBoth and onA restore after switching to B.
        portA = port;
        user = CopilotServicesJobsTest.fresh();
    }

    @AfterAll
    static void stopNodeB() {
        if (nodeB != null) nodeB.close();
    }

    /** Signs the user in to both nodes (each keeps its own sessions) in that organisation. */
    void signInBoth(long org) throws Exception {
        tokenA = login(org, user);
        // Switches the port alone, because login sends to the current port and returns that node's
        // token.
        port = portB;
        tokenB = login(org, user);
        onA();
    }

    void onA() {
        port = portA;
        token = tokenA;
    }

    void onB() {
        port = portB;
        token = tokenB;
    }

    /** Polls the status until its last message holds that text (or 20 s). */
    JsonNode awaitMessage(String taskId, String text) throws Exception {
        JsonNode s = status(taskId);
        // Polls up to 200 times at 100 ms before giving up.
        for (int i = 0; i < 200 && !s.path("lastMessage").asText().contains(text); i++) {
            Thread.sleep(100);
            s = status(taskId);
        }
        return s;
    }

    @Test
    @Order(1)
    void anAnswerSentToTheOtherNodeReachesTheOwnerAndItsEventsStreamThere() throws Exception {
        signInBoth(ORG);
        String taskId = create("ask_user which quarter do you mean");
        // The task stops on a clarification question and keeps running on A.
        assertEquals("CLARIFICATION", last(stream(taskId)).type());

        onB();
        // B reports the status of a task that A runs.
        assertEquals("running", status(taskId).path("status").asText());
        // Starts streaming from B in the background before the answer is posted, so the forwarded
        // events have a watcher to reach.
        CompletableFuture<List<Event>> watching = CompletableFuture.supplyAsync(() -> {
            try {
                return stream(taskId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // node A looks its remote watchers up at most once a second
        Thread.sleep(1500);
        // The answer is posted to B, but the task is owned by A.
        JsonNode r = send("POST", "/api/copilot/task/" + taskId + "/answer", Map.of("interactionType", "clarification",
                "answers", List.of(Map.of("questionId", "q1", "values", List.of("the third quarter")))));
        assertEquals(200, r.path("code").asInt(), r.toString());
        List<Event> forwarded = watching.get(30, TimeUnit.SECONDS);
        assertEquals("COMPLETE", last(forwarded).type(), forwarded.toString());
        assertTrue(forwarded.stream().anyMatch(e -> e.type().equals("TOOL_CALL_END")), forwarded.toString());

        onA();
        assertEquals("completed", awaitEnd(taskId).path("status").asText());
        // Round 1 on A records the answer that was sent through B.
        assertTrue(get("/api/copilot/task/" + taskId + "/rounds/1").toString().contains("the third quarter"));

        // a follow-up sent to B for a task that A no longer runs is taken up where it is sent
        onB();
        assertEquals(200, send("POST", "/api/copilot/task/" + taskId + "/followup", Map.of("message", "seed_echo text=from-b")).path("code").asInt());
        // Waits until the last message shows the echo tool's result, then expects the task to be
        // completed.
        assertEquals("completed", awaitMessage(taskId, "seed_echo returned").path("status").asText());
        assertTrue(get("/api/copilot/task/" + taskId + "/rounds/2").toString().contains("echo: from-b"));
    }

    @Test
    @Order(2)
    void theClusterQuotaCountsTasksOfAllNodesAndAnAbortViaTheOtherNodeFreesIt() throws Exception {
        // A random organisation id in its own range keeps this test's quota keys apart from other
        // tests and earlier runs.
        long org = 1103000L + ThreadLocalRandom.current().nextInt(100000);
        PlatformServicesServer.markPaid(org, new BigDecimal("1000"));
        signInBoth(org);
        String waiting = create("ask_user which report do you mean");
        assertEquals("CLARIFICATION", last(stream(waiting)).type());

        // node B allows one task per organisation, and the organisation's task runs on A
        onB();
        JsonNode refused = send("POST", "/api/copilot/task", Map.of("userMessage", "seed_echo text=second", "modelId", "standin-chat"));
        // The refusal may come back as a non-200 code or as a task created with status failed, and
        // either passes.
        assertTrue(refused.path("code").asInt() != 200 || "failed".equals(refused.path("data").path("status").asText()), refused.toString());

        // An abort sent to B cancels the task running on A and frees its slot, so B's next task
        // can start.
        assertEquals(200, send("POST", "/api/copilot/task/" + waiting + "/abort", null).path("code").asInt());
        onA();
        assertEquals("cancelled", awaitEnd(waiting).path("status").asText());

        onB();
        String second = create("seed_echo text=second");
        assertEquals("COMPLETE", last(stream(second)).type());
        assertEquals("completed", awaitMessage(second, "seed_echo returned").path("status").asText());
    }

    @Test
    @Order(3)
    void aGoalMarkedFireOnStartIsPlannedOnceAfterTheNodeStarts() throws Exception {
        // Signs in as the goal's owner, because the runs endpoint is queried as that user.
        token = login(ORG, starter);
        JsonNode runs = null;
        for (int i = 0; i < 200; i++) {
            runs = get("/api/infra/harness/assistant/runs?goalId=" + fireOnStartGoal).path("data");
            if (runs.findValuesAsText("triggerType").contains("fire_on_start")) break;
            Thread.sleep(100);
        }
        // Exactly one run triggered by fire_on_start is expected.
        assertEquals(1, runs.findValuesAsText("triggerType").stream().filter("fire_on_start"::equals).count(), runs.toString());
        assertEquals(200, send("DELETE", "/api/infra/harness/assistant/delete", null).path("code").asInt());
    }

    @Test
    @Order(4)
    void aSlotNotRenewedWithinItsTimeIsReclaimed() throws Exception {
        long org = 1104000L + ThreadLocalRandom.current().nextInt(100000);
        // The organisation's slots form a Redis sorted set of node:task members scored by time in
        // milliseconds.
        String orgKey = "copilot-it11:quota:org:" + org;
        long now = System.currentTimeMillis();
        // A member scored 5 seconds ago is older than the 2-second slot time, so tryAcquire
        // reclaims it and task_1 takes the single slot.
        redis.opsForZSet().add(orgKey, "crashed-node:task_old", now - 5000);
        assertTrue(quota.tryAcquire(org, "task_1", 1, 0));
        assertFalse(quota.tryAcquire(org, "task_2", 1, 0));
        // A freshly scored member counts as live, so the slot stays taken after task_1 is
        // released.
        redis.opsForZSet().add(orgKey, "live-node:task_x", now);
        quota.release(org, "task_1");
        assertFalse(quota.tryAcquire(org, "task_2", 1, 0));
        // held slots are renewed, so they outlive the slot time
        redis.opsForZSet().remove(orgKey, "live-node:task_x");
        assertTrue(quota.tryAcquire(org, "task_2", 1, 0));
        // 2.5 seconds is longer than the 2-second slot time, yet task_3 is still refused because
        // task_2's slot is renewed every 500 ms.
        Thread.sleep(2500);
        assertFalse(quota.tryAcquire(org, "task_3", 1, 0));
        quota.release(org, "task_2");
        // Removes the key so that nothing of this organisation stays in Redis.
        redis.delete(orgKey);
    }

    @Test
    @Order(5)
    void aStoppedNodesLeaseExpires() throws Exception {
        // Reads B's node id from B's own context and checks that it differs from A's.
        String b = nodeB.getBean(CopilotNodeLease.class).nodeId();
        assertNotEquals(lease.nodeId(), b);
        assertEquals(CopilotNodeLease.NodeLiveness.ALIVE, lease.check(b));
        assertEquals(CopilotNodeLease.NodeLiveness.ALIVE, lease.check(lease.nodeId()));
        // A blank node id gives UNKNOWN rather than ALIVE or DEAD.
        assertEquals(CopilotNodeLease.NodeLiveness.UNKNOWN, lease.check(" "));
        nodeB.close();
        // Set to null so that the @AfterAll method does not close B a second time.
        nodeB = null;
        // Waits 2.5 seconds, past the 2-second heartbeat time, so B's lease is seen as DEAD.
        Thread.sleep(2500);
        assertEquals(CopilotNodeLease.NodeLiveness.DEAD, lease.check(b));
    }
}
