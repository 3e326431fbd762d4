/*
 * Accumulates process-wide tool-batch counters in a static map: batches, calls, one bucket per
 * batch size, summed tool and model milliseconds, and parallel-safe calls. The counters can be
 * read back as a snapshot sorted by key.
 */
package com.telletro.infra.harness.copilot.engine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class CopilotToolBatchMetrics {

    private static final String KEY_BATCH = "batch";
    private static final String KEY_CALL = "call";
    private static final String KEY_PARALLEL_SAFE_CALL = "parallelSafeCall";
    private static final String KEY_TOOL_MS = "toolMs";
    private static final String KEY_MODEL_MS = "modelMs";
    private static final int SIZE_BUCKET_MAX = 5;

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CopilotToolBatchMetrics() {
    }

    static void record(int size, long toolMillis, long modelMillis, int parallelSafeCall) {
        // Empty or negative batch sizes are ignored entirely, and negative durations are added as
        // 0.
        if (size <= 0) {
            return;
        }
        increment(KEY_BATCH, 1);
        increment(KEY_CALL, size);
        increment(sizeKey(size), 1);
        increment(KEY_TOOL_MS, Math.max(0, toolMillis));
        increment(KEY_MODEL_MS, Math.max(0, modelMillis));
        if (parallelSafeCall > 0) {
            increment(KEY_PARALLEL_SAFE_CALL, parallelSafeCall);
        }
    }

    private static String sizeKey(int size) {
        // Sizes 1 to 4 each get their own key, while larger batches share one: size 3 gives
        // "size=3" and size 7 gives "size>=5".
        return size < SIZE_BUCKET_MAX ? "size=" + size : "size>=" + SIZE_BUCKET_MAX;
    }

    private static void increment(String key, long delta) {
        COUNTERS.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(delta);
    }

    static Map<String, Long> snapshot() {
        Map<String, Long> snapshot = new LinkedHashMap<>();
        // Keys are sorted by name. Each counter is read on its own, so a snapshot taken during
        // recording may mix values from different moments.
        COUNTERS.keySet().stream().sorted().forEach(key -> snapshot.put(key, COUNTERS.get(key).get()));
        return snapshot;
    }

    static void resetForTest() {
        COUNTERS.clear();
    }
}
