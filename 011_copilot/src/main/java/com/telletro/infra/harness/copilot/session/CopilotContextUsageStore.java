/*
 * Keeps an in-memory snapshot of token usage, context size and compression events for each task,
 * keyed by task id in a concurrent map. Each recording method creates the snapshot on first use,
 * then changes it while holding that snapshot's own monitor. toEventData reads it under the same
 * monitor, so the exported fields come from one consistent state. Main LLM calls overwrite the
 * "last" fields and add to the session totals, auxiliary calls only add to the totals, and
 * compressions replace the estimated context size. A snapshot lives until remove is called.
 */
package com.telletro.infra.harness.copilot.session;

import com.telletro.infra.harness.copilot.dto.CopilotEventDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 每个 Copilot 任务的上下文 / token 用量快照。
 */
@Slf4j
@Component
public class CopilotContextUsageStore {

    /**
     * Keyed by task id. The map only makes lookup and creation atomic; each mutable Snapshot is
     * guarded by synchronizing on the Snapshot itself.
     */
    private final Map<String, Snapshot> snapshots = new ConcurrentHashMap<>();

    /**
     * The "last" fields describe the most recent main model call, and the "session" fields are
     * running sums held as long. The context fields come from setContextMetrics or from the
     * compress methods.
     */
    @Data
    public static class Snapshot {
        private int lastPromptTokens;
        private int lastCompletionTokens;
        private int lastTotalTokens;
        /** 上次 prompt 与上下文占用为估算值 */
        private boolean lastTokensApproximate;
        private long sessionPromptTokens;
        private long sessionCompletionTokens;
        private long sessionTotalTokens;
        private int modelCalls;

        private boolean compressed;
        private int compressCount;
        private int lastCompressBefore;
        private int lastCompressAfter;

        private int maxContextTokens;
        private int compressThresholdTokens;
        private int estimatedTokens;
        private int messageCount;

        private String model;
        private String modelAlias;
        private long updatedAt;
    }

    /**
     * Returns the live shared snapshot, not a copy, so fields read outside synchronized(snapshot)
     * may be only partly updated. A null task id gives null here because ConcurrentHashMap rejects
     * null keys.
     */
    public Snapshot get(String taskId) {
        return taskId != null ? snapshots.get(taskId) : null;
    }

    /**
     * computeIfAbsent is atomic, so concurrent first writers for one task end up with the same
     * Snapshot. Callers check for a null task id first because a null key would throw.
     */
    private Snapshot getOrCreate(String taskId) {
        return snapshots.computeIfAbsent(taskId, k -> new Snapshot());
    }

    public void recordLlmUsage(String taskId, int promptTokens, int completionTokens, int totalTokens,
                               String model, String modelAlias) {
        if (taskId == null) {
            return;
        }
        Snapshot s = getOrCreate(taskId);
        synchronized (s) {
            s.setLastPromptTokens(promptTokens);
            s.setLastCompletionTokens(completionTokens);
            s.setLastTotalTokens(totalTokens);
            s.setSessionPromptTokens(s.getSessionPromptTokens() + promptTokens);
            s.setSessionCompletionTokens(s.getSessionCompletionTokens() + completionTokens);
            // Adds the larger of the reported total and prompt plus completion. For example, total
            // 0 with 120 + 30 adds 150, and total 160 with 120 + 30 adds 160.
            s.setSessionTotalTokens(s.getSessionTotalTokens() + Math.max(totalTokens, promptTokens + completionTokens));
            s.setModelCalls(s.getModelCalls() + 1);
            s.setModel(model);
            s.setModelAlias(modelAlias);
            // Real counts from a model call clear the approximate flag that applyManualCompress
            // sets.
            s.setLastTokensApproximate(false);
            s.setUpdatedAt(System.currentTimeMillis());
        }
    }

    /**
     * 辅助 LLM 调用：累加到会话总量，不覆盖上次 prompt 占用；totalTokens 不大于 0 时忽略。
     */
    public void recordAuxUsage(String taskId, int promptTokens, int completionTokens, int totalTokens) {
        // An auxiliary call with no positive total is dropped entirely, even if its prompt or
        // completion counts are positive.
        if (taskId == null || totalTokens <= 0) {
            return;
        }
        Snapshot s = getOrCreate(taskId);
        synchronized (s) {
            s.setSessionPromptTokens(s.getSessionPromptTokens() + promptTokens);
            s.setSessionCompletionTokens(s.getSessionCompletionTokens() + completionTokens);
            s.setSessionTotalTokens(s.getSessionTotalTokens() + totalTokens);
            s.setUpdatedAt(System.currentTimeMillis());
        }
    }

    /**
     * Unlike applyManualCompress, this leaves lastPromptTokens and the approximate flag unchanged,
     * so the percentage still reflects the last real prompt.
     */
    public void recordCompress(String taskId, int estimatedBefore, int estimatedAfter) {
        if (taskId == null) {
            return;
        }
        Snapshot s = getOrCreate(taskId);
        synchronized (s) {
            s.setCompressed(true);
            s.setCompressCount(s.getCompressCount() + 1);
            s.setLastCompressBefore(estimatedBefore);
            s.setLastCompressAfter(estimatedAfter);
            s.setEstimatedTokens(estimatedAfter);
            s.setUpdatedAt(System.currentTimeMillis());
        }
        log.info("[ContextUsage] 上下文压缩: taskId={}, {} -> {} (估算 token), 累计 {} 次",
                taskId, estimatedBefore, estimatedAfter, s.getCompressCount());
    }

    /** 手动压缩：记录结果并同步当前上下文大小（以估算值计）。 */
    public void applyManualCompress(String taskId, int estimatedBefore, int estimatedAfter) {
        if (taskId == null) {
            return;
        }
        Snapshot s = getOrCreate(taskId);
        synchronized (s) {
            s.setCompressed(true);
            s.setCompressCount(s.getCompressCount() + 1);
            s.setLastCompressBefore(estimatedBefore);
            s.setLastCompressAfter(estimatedAfter);
            s.setEstimatedTokens(estimatedAfter);
            // The post-compression estimate stands in as the last prompt size, so the percentage
            // drops right away. It is flagged approximate until the next recordLlmUsage.
            s.setLastPromptTokens(estimatedAfter);
            s.setLastTokensApproximate(true);
            s.setUpdatedAt(System.currentTimeMillis());
        }
        log.info("[ContextUsage] 手动压缩上下文: taskId={}, {} -> {} (估算 token), 累计 {} 次",
                taskId, estimatedBefore, estimatedAfter, s.getCompressCount());
    }

    /**
     * Overwrites all four metrics on every call and does not touch the token counters.
     */
    public void setContextMetrics(String taskId, int maxContextTokens, int compressThresholdTokens,
                                  int estimatedTokens, int messageCount) {
        if (taskId == null) {
            return;
        }
        Snapshot s = getOrCreate(taskId);
        synchronized (s) {
            s.setMaxContextTokens(maxContextTokens);
            s.setCompressThresholdTokens(compressThresholdTokens);
            s.setEstimatedTokens(estimatedTokens);
            s.setMessageCount(messageCount);
            s.setUpdatedAt(System.currentTimeMillis());
        }
    }

    /**
     * Returns null when the task has no snapshot or the task id is null.
     */
    public CopilotEventDto.ContextUsageData toEventData(String taskId) {
        Snapshot s = get(taskId);
        if (s == null) {
            return null;
        }
        CopilotEventDto.ContextUsageData data = new CopilotEventDto.ContextUsageData();
        synchronized (s) {
            data.setPromptTokens(s.getLastPromptTokens());
            data.setCompletionTokens(s.getLastCompletionTokens());
            data.setTotalTokens(s.getLastTotalTokens());
            data.setSessionTotalTokens(s.getSessionTotalTokens());
            data.setSessionModelCalls(s.getModelCalls());
            data.setMaxContextTokens(s.getMaxContextTokens());
            data.setMessageCount(s.getMessageCount());
            data.setEstimatedTokens(s.getEstimatedTokens());
            data.setCompressThresholdTokens(s.getCompressThresholdTokens());
            data.setCompressed(s.isCompressed());
            data.setCompressCount(s.getCompressCount());
            data.setLastCompressBefore(s.getLastCompressBefore());
            data.setLastCompressAfter(s.getLastCompressAfter());
            data.setModel(s.getModel());
            data.setModelAlias(s.getModelAlias());
            data.setApproximate(s.isLastTokensApproximate());

            // 上次 prompt 占最大上下文的百分比，保留两位小数，封顶 100
            int max = s.getMaxContextTokens();
            // For example, lastPrompt 12345 and max 128000 give 123450000 / 128000 = 964.45, which
            // rounds to 964 and becomes 9.64. A max of 0 or less gives 0 instead of dividing by
            // zero.
            data.setPercent(max > 0 ? Math.min(100d, Math.round(s.getLastPromptTokens() * 10000.0 / max) / 100.0) : 0d);
        }
        return data;
    }

    /**
     * Later recording calls for the same id start again from a new snapshot with zeroed counters.
     */
    public void remove(String taskId) {
        if (taskId != null) {
            snapshots.remove(taskId);
        }
    }
}
