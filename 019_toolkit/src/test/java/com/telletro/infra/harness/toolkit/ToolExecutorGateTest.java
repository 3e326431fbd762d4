/*
 * Tests ToolExecutor's gate chain, its listeners and its failure paths, using a recording listener
 * and a counting echo tool. Gates run by their order value, not by their place in the list. An
 * allow passes the args on, a mutate replaces them for later gates and for the handler, and a deny
 * ends the call without running the handler. JUnit makes a new instance for each test method, so
 * the outcomes list and the run counter start empty in each test and are shared only by that
 * test's calls.
 */
package com.telletro.infra.harness.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.telletro.infra.harness.toolkit.gate.ExecutionStatus;
import com.telletro.infra.harness.toolkit.gate.GateDecision;
import com.telletro.infra.harness.toolkit.gate.ToolExecutionOutcome;
import com.telletro.infra.harness.toolkit.gate.ToolGate;

import org.junit.jupiter.api.Test;

/** Gate chain, listeners and the failure paths of ToolExecutor. */
class ToolExecutorGateTest {

    /**
     * Each outcome the executor reports to its listener is appended here in order, so assertions
     * read the last one.
     */
    private final List<ToolExecutionOutcome> outcomes = new ArrayList<>();
    /**
     * Counts the real runs of the echo handler, which proves that denied or failed gate checks
     * never reach it.
     */
    private final AtomicInteger runs = new AtomicInteger();

    /**
     * Gates may be passed in any order; the single listener records outcomes.
     */
    private ToolExecutor executor(ToolGate... gates) {
        ToolExecutor executor = new ToolExecutor();
        executor.setGates(List.of(gates));
        executor.setListeners(List.of(outcomes::add));
        return executor;
    }

    private ToolRegistry registry(ToolHandler handler) {
        ToolRegistry registry = new ToolRegistry();
        registry.register("t", "test tool", Map.of("type", "object"), handler);
        return registry;
    }

    /**
     * The echo tool returns argument v as text, so the output shows which args the handler finally
     * received.
     */
    private ToolRegistry echoRegistry() {
        return registry((args, id) -> {
            runs.incrementAndGet();
            return ToolCallResult.success(String.valueOf(args.get("v")));
        });
    }

    /**
     * Wraps a function of the invocation args as a gate with the given order.
     */
    private static ToolGate gate(int order, java.util.function.Function<Map<String, Object>, GateDecision> f) {
        return new ToolGate() {
            public int order() { return order; }
            public GateDecision evaluate(com.telletro.infra.harness.toolkit.gate.ToolInvocation inv) { return f.apply(inv.args()); }
        };
    }

    @Test
    void gatesRunInOrderMutateThenDenyShortCircuits() {
        Map<String, Object> rewritten = new HashMap<>(Map.of("v", "rewritten"));
        // order 2 sees the map that order 1 wrote
        ToolExecutor mutating = executor(gate(2, a -> GateDecision.allow()), gate(1, a -> GateDecision.mutate(rewritten)));
        // The order-1 mutate runs first even though it is listed second, so the handler echoes
        // rewritten, not orig.
        assertEquals("rewritten", mutating.execute(echoRegistry(), "t", Map.of("v", "orig"), "c").getOutput());
        assertEquals(ExecutionStatus.SUCCESS, outcomes.getLast().status());

        // The mutate passes, but the deny at order 2 wins. The deny reason becomes the output and
        // the outcome is DENIED with null args. The run count stays at 1, left from the first
        // call.
        ToolExecutor denying = executor(gate(1, a -> GateDecision.mutate(rewritten)), gate(2, a -> GateDecision.deny("no")));
        ToolCallResult denied = denying.execute(echoRegistry(), "t", Map.of("v", "orig"), "c");
        assertFalse(denied.isSuccess());
        assertEquals("no", denied.getOutput());
        assertEquals(ExecutionStatus.DENIED, outcomes.getLast().status());
        assertNull(outcomes.getLast().args());
        assertEquals(1, runs.get());
    }

    @Test
    void throwingGateDeniesAndUnknownToolSkipsGates() {
        // A gate that throws counts as a deny: the result reports the call as not executed and the
        // handler never runs.
        ToolExecutor executor = executor(gate(1, a -> { throw new IllegalStateException("boom"); }));
        ToolCallResult r = executor.execute(echoRegistry(), "t", Map.of("v", "x"), "c");
        assertFalse(r.isSuccess());
        assertTrue(r.getOutput().contains("调用未执行"));
        assertEquals(0, runs.get());

        // An unknown tool name fails and sends no outcome to the listener.
        int before = outcomes.size();
        assertFalse(executor.execute(echoRegistry(), "nope", Map.of(), "c").isSuccess());
        assertEquals(before, outcomes.size());
    }

    @Test
    void handlerErrorsAndTimeoutsAreClassified() {
        ToolExecutor executor = executor();
        // A handler exception becomes a failed result whose output holds the exception message,
        // with status FAILED.
        ToolCallResult failed = executor.execute(registry((a, id) -> { throw new IllegalArgumentException("bad"); }), "t", Map.of(), "c");
        assertFalse(failed.isSuccess());
        assertTrue(failed.getOutput().contains("bad"));
        assertEquals(ExecutionStatus.FAILED, outcomes.getLast().status());

        // The timeout field is set directly. A 1-second limit against a 3-second sleep gives a
        // failed result with status TIMEOUT.
        executor.toolTimeoutSeconds = 1;
        ToolCallResult slow = executor.execute(registry((a, id) -> { Thread.sleep(3000); return ToolCallResult.success("late"); }), "t", Map.of(), "c");
        assertFalse(slow.isSuccess());
        assertEquals(ExecutionStatus.TIMEOUT, outcomes.getLast().status());
    }

    @Test
    void listenerErrorDoesNotChangeResult() {
        // No gates are set here, and the only listener throws; the echo result must still come
        // back unchanged.
        ToolExecutor executor = new ToolExecutor();
        executor.setListeners(List.of(o -> { throw new RuntimeException("listener"); }));
        assertEquals("ok", executor.execute(echoRegistry(), "t", Map.of("v", "ok"), "c").getOutput());
    }
}
