/*
 * Records LLM token usage in two places: as point-service flows keyed by task ID and call tag, and
 * in the per-task context usage store that backs the frontend usage event. Each path catches and
 * logs its own failures, so accounting problems never stop the ReAct task.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.context.CopilotContextCompressor;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActConfig;
import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;
import com.telletro.infra.harness.copilot.session.CopilotContextUsageStore;
import com.telletro.infra.harness.point.service.IPointService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Token 用量记录与推送 — 积分流水、压缩摘要用量埋点与上下文用量推送。
 */
@Slf4j
@Component
public class CopilotContextUsageRecorder {

    @Autowired private CopilotContextCompressor contextCompressor;
    @Autowired private CopilotContextUsageStore contextUsageStore;
    /**
     * Optional bean; when it is absent, recordTokenUsage does nothing and summary usage reaches
     * only the usage store.
     */
    @Autowired(required = false) private IPointService pointService;

    public void recordTokenUsage(CopilotReActConfig config, int[] usage, String callTag) {
        if (pointService == null) return;
        try {
            // The model name is used as the alias when no alias is configured.
            String modelAlias = config.getModelAlias() != null ? config.getModelAlias() : config.getModel();
            pointService.recordTokenUsage(
                    null,
                    config.getOperatorId() != null ? String.valueOf(config.getOperatorId()) : null,
                    modelAlias,
                    config.getModel(),
                    config.getProviderCode(),
                    config.getTaskId() + "-" + callTag,
                    usage[0], usage[1], usage[2],
                    true,
                    config.getOrgId());
        } catch (Exception e) {
            log.warn("[ReAct] token 积分记录失败（不影响任务）: taskId={}, error={}", config.getTaskId(), e.getMessage());
        }
    }

    public void recordSummaryUsage(CopilotReActConfig config, String taskId, int callCount,
                                   CopilotContextCompressor.CompressResult result) {
        // Compression that produced no summary tokens records nothing in either place.
        if (result.getSummaryTotalTokens() <= 0) return;
        int[] usage = {result.getSummaryPromptTokens(), result.getSummaryCompletionTokens(),
                result.getSummaryTotalTokens()};
        try {
            // Summary tokens are stored as auxiliary usage, separate from main LLM usage, and then
            // also charged through recordTokenUsage below.
            contextUsageStore.recordAuxUsage(taskId, usage[0], usage[1], usage[2]);
        } catch (Exception e) {
            log.warn("[ReAct] 压缩摘要用量记录失败（不影响任务）: taskId={}, error={}", taskId, e.getMessage());
        }
        recordTokenUsage(config, usage, "compress-" + callCount);
    }

    public void emitContextUsage(String taskId, CopilotReActConfig config, CopilotEmitContext emitter,
                                 int[] usage, List<CopilotLlmMessage> messages) {
        try {
            // The order is: record usage, refresh context metrics from the current message list,
            // then emit a snapshot of the store. An exception at any step skips the steps after
            // it.
            contextUsageStore.recordLlmUsage(taskId, usage[0], usage[1], usage[2],
                    config.getModel(), config.getModelAlias());
            contextUsageStore.setContextMetrics(taskId, contextCompressor.maxContextTokens(),
                    contextCompressor.compressThresholdTokens(), contextCompressor.estimateTokens(messages),
                    messages.size());
            emitter.emitContextUsage(contextUsageStore.toEventData(taskId));
        } catch (Exception e) {
            log.warn("[ReAct] 上下文用量推送失败（不影响任务）: taskId={}, error={}", taskId, e.getMessage());
        }
    }
}
