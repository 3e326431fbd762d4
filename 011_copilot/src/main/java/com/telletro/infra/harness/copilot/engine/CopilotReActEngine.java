/*
 * Runs one task's reason-and-act loop against a streaming chat model. run registers a per-task
 * interrupt flag and an event context, then doRun appends the user message and repeats rounds: it
 * drains steer messages, compresses history when the compressor decides to, streams one model call
 * with retries, and then chooses from the streamed text, tool calls and finish reason whether to
 * redo the round, continue the reply, finish, or hand the tool calls to a CopilotReActToolBatch.
 * The session store holds the shared conversation, so every step appends to it and the next round
 * rereads it. interrupt can be called from another thread, but it only takes effect between run's
 * registration and its finally cleanup. The iteration limit, the model-call limit and the counters
 * for empty replies and continuations together bound the loop.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.context.CopilotContextCompressor;
import com.telletro.infra.harness.copilot.context.CopilotMessageSanitizer;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActConfig;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActResult;
import com.telletro.infra.harness.copilot.hitl.CopilotHitlManager;
import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;
import com.telletro.infra.harness.copilot.llm.CopilotLlmStreamClient;
import com.telletro.infra.harness.copilot.plan.CopilotPlanItemStore;
import com.telletro.infra.harness.copilot.session.CopilotContextUsageStore;
import com.telletro.infra.harness.copilot.session.CopilotSessionStore;
import com.telletro.infra.harness.toolkit.ToolConfirmLedger;
import com.telletro.infra.harness.toolkit.ToolExecutor;
import com.telletro.infra.harness.toolkit.ToolRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Copilot ReAct 引擎。
 *
 * <p>ReAct 主循环：
 * <pre>
 *   while (iter < maxIterations):
 *     1) 上下文水位检查 → 必要时压缩
 *     2) 合并 system + history 调用 LLM（流式）
 *     3) 边流边 emit 文本/思考增量
 *     4) 流结束：
 *        - 有 toolCalls → 持久化 assistant 工具调用消息
 *          → 交由工具批次编排器执行 → continue 下一轮
 *        - 无 toolCalls → 续写或结束，返回
 * </pre>
 *
 * <p>中断信号通过 {@link #interrupt(String)} 暴露。
 * HITL 等待 / 事件发射 / 工具批次编排等职责分别由 {@link CopilotHitlCoordinator} /
 * {@link CopilotEventEmitter} / {@link CopilotReActToolBatch} 承担。
 */
@Slf4j
@Component
public class CopilotReActEngine {
    /** 空响应（无文本且无工具调用）连续出现该次数后判定为异常并终止，防止吞 token 死循环（模型反复"只输出思考内容"） */
    private static final int MAX_EMPTY_RESPONSES = 2;
    /** 强制续写（长度截断续写与计划未完成续接）的最大次数，防止无限续写 */
    private static final int MAX_CONTINUATIONS = 15;
    /** LLM 调用失败重试次数，超出才终止 */
    private static final int MAX_LLM_RETRIES = 2;
    /** LLM 重试退避基准（ms），第 n 次重试等待 基准 * 2^(n-1) */
    private static final long RETRY_BACKOFF_BASE_MS = 1000L;
    /** 重复工具调用判定阈值 */
    static final int REPEATED_CALL_THRESHOLD = 3;
    /** 工具调用连续失败次数上限 */
    static final int CONSECUTIVE_FAILURE_LIMIT = 5;

    @Autowired private CopilotLlmStreamClient llmClient;
    /**
     * toolExecutor, subAgentToolExecutor and codeModeToolExecutor are only handed to the per-run
     * CopilotReActToolBatch; this class never calls them itself.
     */
    @Autowired private ToolExecutor toolExecutor;
    @Autowired private CopilotMessageSanitizer messageSanitizer;
    @Autowired private CopilotContextCompressor contextCompressor;
    @Autowired private CopilotSessionStore sessionStore;
    @Autowired private CopilotContextUsageStore contextUsageStore;
    @Autowired private CopilotHitlManager hitlManager;
    @Autowired private ToolConfirmLedger confirmLedger;
    @Autowired private CopilotEventEmitter eventEmitter;
    @Autowired private CopilotPlanItemStore planItemStore;
    @Autowired private CopilotSteerMailbox steerMailbox;
    @Autowired private CopilotPlanEngine planEngine;
    @Autowired private CopilotHitlCoordinator hitlCoordinator;
    @Autowired private CopilotSubAgentToolExecutor subAgentToolExecutor;
    @Autowired private CopilotCodeModeToolExecutor codeModeToolExecutor;
    @Autowired private CopilotContextUsageRecorder contextUsageRecorder;

    /** 中断标志（taskId → flag）；由 {@link #interrupt(String)} 置位 */
    private final Map<String, AtomicBoolean> interruptedFlags = new ConcurrentHashMap<>();

    /**
     * When true, stopAsking asks the stream client to stop as soon as the steer mailbox is
     * non-empty. With the default of false, streams run to the end and steers wait for the top of
     * the next round.
     */
    @Value("${copilot.steer.stream-cancel:false}")
    private boolean steerStreamCancelEnabled;

    /**
     * This flag and the next one are passed unchanged into the tool batch, which is where they
     * take effect.
     */
    @Value("${copilot.steer.interrupt-tool:false}")
    private boolean steerInterruptToolEnabled;

    @Value("${copilot.steer.tool-batch-atomic:true}")
    private boolean steerToolBatchAtomic;

    /**
     * Gates maybeReplan. When false, which is the default, steer messages are injected but the
     * plan is left as it is.
     */
    @Value("${copilot.steer.replan:false}")
    private boolean steerReplanEnabled;

    /**
     * The three parallel-execution settings are only forwarded to the tool batch.
     */
    @Value("${copilot.tool.parallel.enabled:true}")
    private boolean toolParallelEnabled;

    @Value("${copilot.tool.parallel.max-concurrency:4}")
    private int toolParallelMaxConcurrency;

    @Value("${copilot.tool.parallel.min-batch:2}")
    private int toolParallelMinBatch;

    /**
     * This configured value, default 5, is the failure limit handed to the tool batch.
     */
    @Value("${copilot.react.consecutive-failure-limit:5}")
    private int consecutiveFailureLimit;

    /**
     * Only sets the flag. The loop reads it at the top of each round and in the retry-loop
     * condition, so a stream already in progress is not cut by it. An unknown taskId, or one whose
     * run has ended, is ignored.
     */
    public void interrupt(String taskId) {
        AtomicBoolean flag = interruptedFlags.get(taskId);
        if (flag != null) {
            flag.set(true);
            log.info("[ReAct] 发送中断信号: taskId={}", taskId);
        }
    }

    /** 同步执行一次 ReAct 循环（在调用线程里完成） */
    public CopilotReActResult run(CopilotReActConfig config, ToolRegistry toolRegistry, String userMessage) {
        String taskId = config.getTaskId();
        AtomicBoolean interrupted = new AtomicBoolean(false);
        // A fresh flag is registered for every run before doRun starts, so interrupt can reach it
        // for the whole loop.
        interruptedFlags.put(taskId, interrupted);
        CopilotEmitContext emitter = eventEmitter.createContext(taskId);

        try {
            // Any exception from doRun becomes an error event plus a failed result; nothing is
            // rethrown to the caller.
            return doRun(config, toolRegistry, userMessage, interrupted, emitter);
        } catch (Exception e) {
            log.error("[ReAct] 执行异常: taskId={}", taskId, e);
            emitter.emitError(e.getClass().getSimpleName() + ": " + e.getMessage());
            return CopilotReActResult.failed(e.getMessage());
        } finally {
            // Runs on every exit, including cancelled and failed returns, so neither the flag nor
            // the task's confirm-ledger entries outlive the run.
            interruptedFlags.remove(taskId);
            confirmLedger.clear(taskId);
        }
    }

    private CopilotReActResult doRun(CopilotReActConfig config,
                                     ToolRegistry toolRegistry,
                                     String userMessage,
                                     AtomicBoolean interrupted,
                                     CopilotEmitContext emitter) {
        String taskId = config.getTaskId();
        // Appended once before the loop, so the first history read already holds it; later rounds
        // add only steers, replies, tool results and nudges.
        sessionStore.append(taskId, CopilotLlmMessage.user(userMessage));

        // Counts rounds started. It is incremented after steer handling, so retries inside a round
        // do not count, but every continue outer costs one iteration.
        int iteration = 0;
        int emptyResponseCount = 0;
        int continuationCount = 0;
        // 模型调用总次数（含压缩摘要调用与请求重试），用于成本与死循环熔断
        int modelCallCount = 0;
        // 工具批次编排器：串行/并行判定、执行、结果回填、HITL 协调
        CopilotReActToolBatch toolBatch = new CopilotReActToolBatch(
                taskId, config, interrupted, emitter, toolRegistry, toolExecutor, sessionStore,
                hitlCoordinator, subAgentToolExecutor, codeModeToolExecutor,
                steerMailbox, confirmLedger,
                steerToolBatchAtomic, steerInterruptToolEnabled,
                toolParallelEnabled, toolParallelMaxConcurrency, toolParallelMinBatch,
                consecutiveFailureLimit);
        // Set only on the two normal exit paths. If the loop stops at maxIterations while this is
        // still false, the run fails.
        boolean finished = false;
        // 是否注入过转向消息，传给计划续接消息
        boolean steeredThisRound = false;
        // 流中转向掐流信号（需 copilot.steer.stream-cancel=true 才生效）
        AtomicBoolean steerCutStream = new AtomicBoolean(false);
        // Passed into streamChat as the stop check. It returns true only when cancellation is
        // enabled and mail is waiting, and it records that in steerCutStream so the cut can be
        // told apart from a normal finish.
        BooleanSupplier stopAsking = () -> {
            if (steerStreamCancelEnabled && !steerMailbox.isEmpty(taskId)) {
                steerCutStream.set(true);
                return true;
            }
            return false;
        };

        // Each continue outer re-evaluates both the iteration limit and the finished flag.
        outer:
        while (iteration < config.getMaxIterations() && !finished) {
            // This is one of only two places the interrupt flag is read; it emits an abort event
            // before returning cancelled.
            if (interrupted.get()) {
                emitter.emitAbort();
                return CopilotReActResult.cancelled();
            }

            // 转向注入：一轮开始前收割 mailbox，有消息即作为用户转向消息注入对话
            List<String> steers = steerMailbox.drain(taskId);
            // Each steer becomes its own prefixed user message. The event carries the iteration
            // value from before the increment, which equals the number of rounds already started.
            for (String steerText : steers) {
                sessionStore.append(taskId, CopilotLlmMessage.user("【用户实时转向】" + steerText));
                emitter.emitSteerApplied(iteration, "iteration_top");
            }
            if (!steers.isEmpty()) {
                // Only ever set to true in this method, so once any steer is applied, every later
                // plan-continuation message in this run is built as steered.
                steeredThisRound = true;
                maybeReplan(taskId, config, emitter, userMessage, steers, iteration);
            }

            // Incremented after the steer step, so the first model round is iteration 1.
            iteration++;
            // 1) 压缩检查
            List<CopilotLlmMessage> history = sessionStore.get(taskId);
            // 工具定义（tools JSON Schema）与 system 提示一并计入固定开销，避免压缩水位偏低
            List<Map<String, Object>> tools = toolRegistry.toOpenAiTools();
            // Recomputed every round because the system prompt and the tool schemas count toward
            // the token budget but never enter the stored history.
            int fixedOverheadTokens = contextCompressor.estimateFixedOverheadTokens(
                    config.getSystemPrompt(), tools);
            // Captured before compression so the usage record can show the before and after sizes.
            int estimatedBeforeCompress = contextCompressor.estimateTokens(history) + fixedOverheadTokens;
            CopilotContextCompressor.CompressResult compressResult = contextCompressor.maybeCompress(
                    history, fixedOverheadTokens, config.getBaseUrl(), config.getApiKey(), config.getModel());
            // The compacted history is written back to the store, so later appends extend the
            // shorter list instead of the original.
            if (compressResult.isCompressed()) {
                history = compressResult.getMessages();
                sessionStore.set(taskId, history);
                contextUsageStore.recordCompress(taskId, estimatedBeforeCompress,
                    contextCompressor.estimateTokens(history) + fixedOverheadTokens);
                // 压缩摘要调用同样消耗模型额度：计入 modelCallCount，并单独记录其用量
                modelCallCount += compressResult.getSummaryCalls();
                // Receives the running call count after the summary calls have been added, so it
                // reflects everything spent so far.
                contextUsageRecorder.recordSummaryUsage(config, taskId, modelCallCount, compressResult);
            }

            // 2) 组装请求消息（system + history），并经消息清洗器处理
            List<CopilotLlmMessage> messages = new ArrayList<>();
            // The system prompt is prepended only when it is non-blank, and it is rebuilt this way
            // each round instead of being kept in the session store.
            if (config.getSystemPrompt() != null && !config.getSystemPrompt().isBlank()) {
                messages.add(CopilotLlmMessage.system(config.getSystemPrompt()));
            }
            messages.addAll(history);
            // Only the sanitized request copy is sent; the stored history itself is not changed by
            // sanitizing.
            messages = messageSanitizer.sanitize(messages);

            log.debug("[ReAct] 迭代 {}/{}: taskId={}", iteration, config.getMaxIterations(), taskId);

            // 3) 流式调用 LLM，失败时指数退避重试，耗尽才终止
            final String[] finishReason = {null};
            final List<CopilotLlmMessage.ToolCall> toolCalls = new ArrayList<>();
            final StringBuilder textBuffer = new StringBuilder();
            // One-element arrays, plus a three-slot usage array for prompt, completion and total
            // tokens, let the anonymous callbacks write results back, because they can capture
            // only effectively final locals.
            final boolean[] hasError = {false};
            final String[] errorMsg = {null};
            final int[] usage = {0, 0, 0};
            boolean llmSuccess = false;
            // 模型调用耗时起点（含重试与退避等待）
            long modelStartNanos = System.nanoTime();
            // Allows at most MAX_LLM_RETRIES + 1 = 3 attempts, and stops early on success or
            // interrupt.
            for (int retryCount = 0; retryCount <= MAX_LLM_RETRIES && !llmSuccess && !interrupted.get(); retryCount++) {
                // 模型调用次数超限终止（含重试与摘要）
                if (++modelCallCount > config.getMaxModelCalls()) {
                    return CopilotReActResult.failed("模型调用次数超限: "
                            + modelCallCount + "/" + config.getMaxModelCalls()
                            + "（含重试与压缩摘要）");
                }
                // 重试前按指数退避等待
                if (retryCount > 0) {
                    try {
                        // Worked values: retry 1 waits 1000 ms and retry 2 waits 2000 ms.
                        long backoff = RETRY_BACKOFF_BASE_MS * (1L << (retryCount - 1));
                        log.warn("[ReAct] LLM 重试 {}/{}: taskId={}, 等待 {}ms", retryCount, MAX_LLM_RETRIES, taskId, backoff);
                        Thread.sleep(backoff);
                    } catch (InterruptedException e) {
                        // Restores the thread's interrupt status and stops retrying. llmSuccess
                        // stays false, so the round ends as a failed result.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // A failed attempt may have left partial text, tool calls or usage behind, so all
                // of it is cleared before the next try.
                finishReason[0] = null;
                toolCalls.clear();
                textBuffer.setLength(0);
                hasError[0] = false;
                errorMsg[0] = null;
                usage[0] = 0;
                usage[1] = 0;
                usage[2] = 0;
                // 每次调用前重置发射器的本轮输出状态，防重试间状态串扰
                emitter.resetForNewLlmCall();
                // Cleared so that a cut from an earlier attempt cannot make this attempt look
                // steer-cut.
                steerCutStream.set(false);

                final int currentRetry = retryCount;
                final int currentIteration = iteration;
                // The captured arrays and buffers are read right after this returns, so the loop
                // depends on every callback having fired before streamChat returns.
                llmClient.streamChat(
                        config.getBaseUrl(), config.getApiKey(), config.getModel(),
                        messages, tools,
                        config.getTemperature(), config.getMaxTokens(), config.getChatParams(),
                        "auto", null,
                        stopAsking,
                        new CopilotLlmStreamClient.StreamCallbacks() {
                            @Override
                            public void onTextDelta(String delta) {
                                // The text is shown live and also buffered; only the buffer is
                                // persisted to history afterwards.
                                emitter.emitTextDelta(delta);
                                textBuffer.append(delta);
                            }

                            @Override
                            public void onThinkingDelta(String delta) {
                                // Thinking text is emitted but not buffered, so a reply that is
                                // only thinking counts as empty below.
                                emitter.emitThinkingDelta(delta);
                            }

                            @Override
                            public void onFinish(String fr, String fullText, List<CopilotLlmMessage.ToolCall> tcs) {
                                // finishReason stays null when onFinish never fires, and that null
                                // is how a stream cut by stopAsking is detected.
                                finishReason[0] = fr;
                                if (tcs != null) {
                                    // A null tool-call list is treated the same as no calls.
                                    toolCalls.addAll(tcs);
                                }
                            }

                            @Override
                            public void onUsage(int promptTokens, int completionTokens, int totalTokens) {
                                usage[0] = promptTokens;
                                usage[1] = completionTokens;
                                usage[2] = totalTokens;
                            }

                            @Override
                            public void onError(Exception e) {
                                // The error is recorded rather than thrown, which lets the retry
                                // loop decide whether to try again.
                                hasError[0] = true;
                                errorMsg[0] = e.getMessage();
                                log.error("[ReAct] LLM 调用异常: taskId={}, iter={}, retry={}", taskId, currentIteration, currentRetry, e);
                            }
                        });

                // An attempt counts as successful whenever onError was not called, even if it
                // produced no text or finish reason.
                if (!hasError[0]) {
                    llmSuccess = true;
                }
            }
            // 本轮 token 用量与上下文水位（有用量时记录；重试成功亦记录最终用量）
            if (llmSuccess && usage[2] > 0) {
                contextUsageRecorder.recordTokenUsage(config, usage, "call-" + modelCallCount);
                contextUsageRecorder.emitContextUsage(taskId, config,
                        emitter, usage, messages);
            }
            if (!llmSuccess && interrupted.get()) {
                emitter.emitAbort();
                return CopilotReActResult.cancelled();
            }
            // The message comes from the last failed attempt; if no attempt ran, a generic message
            // is used.
            if (!llmSuccess) {
                return CopilotReActResult.failed("LLM 调用连续失败: " + (errorMsg[0] != null ? errorMsg[0] : "未知错误"));
            }
            // This duration covers every attempt and the backoff sleeps, not just the final call.
            long modelMillis = (System.nanoTime() - modelStartNanos) / 1_000_000L;

            // 转向掐流：finish_reason 为空（流被主动中断而非正常结束）→ 收割 mailbox 将新消息注入，重开下一轮
            if (steerCutStream.get() && finishReason[0] == null) {
                List<String> streamSteers = steerMailbox.drain(taskId);
                for (String steerText : streamSteers) {
                    sessionStore.append(taskId, CopilotLlmMessage.user("【用户实时转向】" + steerText));
                    emitter.emitSteerApplied(iteration, "stream");
                }
                if (!streamSteers.isEmpty()) {
                    steeredThisRound = true;
                }
                log.info("[ReAct] 流式期间转向掉流: taskId={}, iter={}, 收割={}条", taskId, iteration, streamSteers.size());
                // Text already streamed in the cut round is not saved to history; the next round
                // starts from the stored history plus the steers.
                continue outer;
            }

            // 4) 空响应检测：无文本且无工具调用 → 注入纠偏提示，连续出现则终止（防吞 token 死循环）
            if (textBuffer.isEmpty() && toolCalls.isEmpty()) {
                emptyResponseCount++;
                log.warn("[ReAct] 空响应 {}/{}: taskId={}, finishReason={}", emptyResponseCount, MAX_EMPTY_RESPONSES, taskId, finishReason[0]);
                // With the limit of 2, the first empty reply gets a corrective nudge and the
                // second one in a row fails the run.
                if (emptyResponseCount >= MAX_EMPTY_RESPONSES) {
                    return CopilotReActResult.failed("连续 " + emptyResponseCount + " 次空响应，终止执行（常见原因：模型只输出思考内容未输出正文，或工具调用参数未能解析）");
                }
                sessionStore.append(taskId, CopilotLlmMessage.user(
                        "【系统】上一轮没有产出任何可见回复或工具调用。请直接给出结论，或调用具体工具推进任务；不要只输出思考内容。"));
                continue outer;
            }
            // Any non-empty reply resets the streak. Steer-cut rounds leave the counter untouched.
            emptyResponseCount = 0;

            // 5) 输出长度上限截断时若含 tool_calls：参数可能已被截断——不执行，
            //    仅追加 assistant 消息并为每个调用补齐 tool 回执，引导模型改用更小调用。
            boolean truncatedByLength = "length".equals(finishReason[0]);
            // Tool arguments cut off at the output limit may be incomplete JSON, so none of these
            // calls are executed.
            if (truncatedByLength && !toolCalls.isEmpty()) {
                sessionStore.append(taskId, CopilotLlmMessage.assistantWithTools(
                        textBuffer.isEmpty() ? null : textBuffer.toString(), toolCalls));
                for (CopilotLlmMessage.ToolCall tc : toolCalls) {
                    String name = tc.getFunction() != null ? tc.getFunction().getName() : null;
                    String receipt = "工具调用未执行：参数在输出长度上限处被截断（finish_reason=length）。请把这一次调用拆为多个更小的调用后重发（缩短单次写入内容、分页读取、减少批量条目），不要原样重发。"
                            + ((name != null && !name.isBlank()) ? "（工具：" + name + "）" : "");
                    // 发起/结束事件让前端有可视回执，参数以空 Map 代替截断参数
                    emitter.emitToolCallStart(tc.getId(), name, Map.of(), toolRegistry.definitionOf(name));
                    emitter.emitToolCallEnd(tc.getId(), name, false, receipt, null);
                    // Every call id in the assistant message gets a matching tool result, so the
                    // next request has no unanswered calls.
                    sessionStore.append(taskId, CopilotLlmMessage.tool(tc.getId(), receipt));
                }
                log.warn("[ReAct] 工具参数被输出上限截断，已跳过执行: taskId={}, iter={}", taskId, iteration);
                // This path does not increment continuationCount, so it is bounded only by the
                // iteration and model-call limits.
                continue outer; // 引导模型改用更小调用
            }

            // 6) 无工具调用 → 终态或续写
            if (toolCalls.isEmpty()) {
                // The reply is stored before deciding whether to continue, so any continuation
                // request follows it in history.
                sessionStore.append(taskId, CopilotLlmMessage.assistant(textBuffer.toString()));
                // 输出被长度上限截断时强制续写，防止长回复被截断在中途
                if (truncatedByLength && continuationCount < MAX_CONTINUATIONS) {
                    continuationCount++;
                    sessionStore.append(taskId, CopilotLlmMessage.user(
                            "【系统】上一条回复因达到输出长度上限被截断，请从中断处继续输出剩余内容，不要重复已输出的部分。"));
                    log.info("[ReAct] 回复被长度上限截断，续写第 {}/{} 次: taskId={}", continuationCount, MAX_CONTINUATIONS, taskId);
                    continue outer;
                }
                // 当前轮计划仍有待办：无待确认 HITL 且未中断 → 注入续接消息强制推进；否则结束
                if (isCurrentRoundPlan(taskId, config) && planItemStore.hasPlan(taskId) && planItemStore.hasPending(taskId) && continuationCount < MAX_CONTINUATIONS) {
                    // A pending HITL confirmation or an interrupt stops the forced continuation,
                    // and the run ends as finished.
                    if (!hitlManager.hasPending(taskId) && !interrupted.get()) {
                        continuationCount++;
                        String continuationMsg =
                                CopilotReActReceiptSupport.buildContinuationMessage(
                                        planItemStore.get(taskId), continuationCount, steeredThisRound);
                        sessionStore.append(taskId, CopilotLlmMessage.user(continuationMsg));
                        log.info("[ReAct] 计划未完成，强制继续第 {}/{} 次: taskId={}, steeredThisRound={}",
                                continuationCount, MAX_CONTINUATIONS, taskId, steeredThisRound);
                        continue outer;
                    }
                    finished = true;
                    break outer;
                }
                // 即将结束但有待处理转向 → 回到迭代顶收割 mailbox 注入转向消息，不当场收口
                if (!steerMailbox.isEmpty(taskId)) {
                    log.info("[ReAct] 本轮即将结束但信箱非空，回到迭代顶收割转向: taskId={}, iter={}", taskId, iteration);
                    continue outer;
                }
                finished = true;
                log.info("[ReAct] 循环完成: taskId={}, iterations={}", taskId, iteration);
                break outer;
            }

            // 7) 执行工具调用（委托批次编排器：串行/并行判定 + 执行 + 结果回填 + HITL）
            sessionStore.append(taskId, CopilotLlmMessage.assistantWithTools(
                    !textBuffer.isEmpty() ? textBuffer.toString() : null, toolCalls));

            // 工具执行耗时起点，与 modelMillis 分开度量
            long batchStartNanos = System.nanoTime();
            // 可并行安全的调用数，仅用于观测
            int parallelSafeCalls = 0;
            // Calls without a function name are skipped. The count is used only for metrics and
            // logging.
            for (CopilotLlmMessage.ToolCall tc : toolCalls) {
                String name = tc.getFunction() != null ? tc.getFunction().getName() : null;
                if (name != null && toolRegistry.isParallelSafe(name)) parallelSafeCalls++;
            }

            // Only a FAILED outcome ends the run; any other kind falls through to the next round,
            // where the model reads the tool results.
            CopilotReActToolBatch.Outcome batchOutcome = toolBatch.execute(toolCalls, iteration);
            if (batchOutcome.kind() == CopilotReActToolBatch.Kind.FAILED) {
                return CopilotReActResult.failed(batchOutcome.message());
            }
            // 批次内消费过转向消息 → 记为本轮注入过转向
            if (toolBatch.steerConsumed()) steeredThisRound = true;

            // 度量：工具执行耗时 + 模型耗时 + 可并行数，仅记录不改行为
            long toolMillis = (System.nanoTime() - batchStartNanos) / 1_000_000L;
            CopilotToolBatchMetrics.record(toolCalls.size(), toolMillis, modelMillis, parallelSafeCalls);
            // Multi-call batches are logged at info level and single calls at debug level.
            if (toolCalls.size() > 1) {
                log.info("[ReAct] 工具批次: taskId={}, size={}, 可并发={}, 工具耗时={}ms, 本轮模型耗时={}ms, 工具={}",
                        taskId, toolCalls.size(), parallelSafeCalls, toolMillis, modelMillis, toolNamesOf(toolCalls));
            } else {
                log.debug("[ReAct] 工具批次: taskId={}, size={}, 可并发={}, 工具耗时={}ms, 本轮模型耗时={}ms, 工具={}",
                        taskId, toolCalls.size(), parallelSafeCalls, toolMillis, modelMillis, toolNamesOf(toolCalls));
            }
            // 继续下一轮（LLM 将消费工具结果）
        }

        // Reached only when the iteration limit runs out without either normal exit.
        if (!finished) {
            return CopilotReActResult.failed("达到最大迭代次数 " + iteration + "/" + config.getMaxIterations() + "，任务未收敛");
        }
        // 取发射器记录的最后文本作为结果
        String lastText = emitter.getLastText();
        // The result text is whatever the emitter recorded last, not this method's textBuffer.
        return CopilotReActResult.success(lastText, iteration);
    }

    /**
     * A call without a function yields a null entry, so the list stays the same length as the
     * calls. It is used only in log lines.
     */
    private static List<String> toolNamesOf(List<CopilotLlmMessage.ToolCall> toolCalls) {
        List<String> names = new ArrayList<>(toolCalls.size());
        for (CopilotLlmMessage.ToolCall tc : toolCalls) {
            names.add(tc.getFunction() != null ? tc.getFunction().getName() : null);
        }
        return names;
    }

    private static final Set<String> INTERACTION_PRIMITIVES = Set.of(
            "ask_user", "confirm_action", "open_interaction_page");

    /** 判断 config 的计划轮次是否仍是 store 内当前计划的轮次。 */
    private boolean isCurrentRoundPlan(String taskId, CopilotReActConfig config) {
        // A null round id on config never matches, so plan continuation and replanning are off for
        // runs without a planned round.
        String roundId = config.getPlanRoundId();
        return roundId != null && roundId.equals(planItemStore.roundId(taskId));
    }

    /**
     * 受控重规划（由 copilot.steer.replan 开关控制）：
     * 仅当持有当前轮计划时，将原始用户消息与转向消息合并后重新规划；
     * 新计划替换当前 store 并更新 config.planRoundId，使 {@link #isCurrentRoundPlan} 跟随新轮次。
     * 关闭时（默认）不做任何事；调用失败/无结果时保留原计划。
     */
    private void maybeReplan(String taskId, CopilotReActConfig config, CopilotEmitContext emitter,
                             String userMessage, List<String> steers, int iteration) {
        if (!steerReplanEnabled) return;
        // Replanning needs both a current-round match and an existing plan in the store.
        if (!isCurrentRoundPlan(taskId, config) || !planItemStore.hasPlan(taskId)) return;
        try {
            // A null user message becomes an empty intent prefix; each steer is appended with the
            // same marker used in history.
            StringBuilder intent = new StringBuilder(userMessage == null ? "" : userMessage);
            for (String s : steers) intent.append("\n\n【用户实时转向】").append(s);
            com.telletro.infra.harness.copilot.engine.bean.CopilotAssessAndPlanResult result =
                    planEngine.assessAndPlan(taskId, intent.toString(), config.getBaseUrl(), config.getApiKey(),
                            config.getModel(), emitter, true);
            java.util.List<com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto> items =
                    result != null ? result.getPlanItems() : null;
            if (items == null || items.isEmpty()) {
                log.info("[ReAct] 转向重规划未产出新计划，保留原计划: taskId={}", taskId);
                return;
            }
            // The iteration number and the current time make the new id differ from the old one,
            // so rounds with the previous id stop matching.
            String newRoundId = "round_replan_" + iteration + "_" + System.currentTimeMillis();
            planItemStore.set(taskId, items, newRoundId);
            // Changes the caller's config object, so from now on isCurrentRoundPlan checks against
            // the new round.
            config.setPlanRoundId(newRoundId);
            emitter.emitPlanCreated("转向重规划", items);
            log.info("[ReAct] 转向触发重规划: taskId={}, iter={}, 新计划项={}条", taskId, iteration, items.size());
        } catch (Exception e) {
            log.warn("[ReAct] 转向重规划异常，保留原计划: taskId={}", taskId, e);
        }
    }

}
