/*
 * Runs one batch of model-issued tool calls per call to execute. Each call is classified as either
 * a boundary call handled on its own (blank name, repeated call, interactive, or not
 * parallel-safe) or a plain call added to a pending segment, which flush runs serially or
 * concurrently. Every executed result passes through postProcess, which renumbers references,
 * sanitizes external output, emits the end event, appends the tool message to the session and
 * updates the failure ledger that can trip the fuse. The reference cursor, the repeat fingerprint,
 * the failure counts and the started/receipted id sets persist across batches on one instance.
 * Once a fuse has been converged, every later batch is refused with receipts.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActConfig;
import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;
import com.telletro.infra.harness.copilot.session.CopilotSessionStore;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolConfirmLedger;
import com.telletro.infra.harness.toolkit.ToolExecutor;
import com.telletro.infra.harness.toolkit.ToolRegistry;
import com.telletro.infra.harness.toolkit.ToolRoutingSupport;
import com.telletro.infra.harness.toolkit.common.ToolkitContentTrust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

/**
 * ReAct 工具批执行器。
 *
 * <p>一整个工具批由本类执行：逐个分类（归结 / 安全段）→ 单线程或并发执行 → 结果后处理（脱敏 / 回执 /
 * 失败台账）→ 引用重编号 → 失败熔断收口 → 用户转向协调。引擎只调 {@link #execute}。</p>
 *
 * <p>引用游标、重复调用计数、失败台账、回执账等状态在实例生命周期内跨工具批保留；
 * 熔断收口后（{@code failureSummaryOffered}）之后的工具批一律拒绝执行。</p>
 */
@Slf4j
final class CopilotReActToolBatch {

    /** 并发段等待工具批时的轮询间隔（毫秒）。 */
    private static final long AWAIT_POLL_MILLIS = 100L;

    /* ===== 统一回执 ===== */
    /** 因用户转向未执行的统一回执。 */
    private static final String STEER_SKIP_RECEIPT = "因用户转向未执行。";
    /** 熔断收口时为尚无回执的调用补发的统一回执。 */
    private static final String FUSE_SKIP_RECEIPT = "因该工具连续失败熔断未执行（本批已止损）。";
    /** 熔断收口后模型仍发起的工具调用的统一拒绝回执。 */
    private static final String FUSE_REFUSE_RECEIPT = "连续失败熔断已触发，本批工具调用一律不再执行。";

    /** 失败台账键分隔符（工具名与失败摘要之拼接）。 */
    private static final String FAILURE_KEY_SEP = "#";
    /** 同工具累计失败的熔断放大系数：累计失败达 {@value}× 阈值时独立触发熔断。 */
    private static final int TOTAL_FAILURE_FACTOR = 2;

    /** 任务 id。 */
    private final String taskId;
    /**
     * Not read directly here; only passed through to the HITL, sub-agent and code-mode executors
     * and to security-hit recording.
     */
    private final CopilotReActConfig config;
    /** 中断旗标：每个工具调用前检查。 */
    private final AtomicBoolean interrupted;

    /* ===== 编排协作者引用（经构造注入）===== */
    private final CopilotEmitContext emitter;
    private final ToolRegistry toolRegistry;
    private final ToolExecutor toolExecutor;
    private final CopilotSessionStore sessionStore;
    private final CopilotHitlCoordinator hitlCoordinator;
    private final CopilotSubAgentToolExecutor subAgentToolExecutor;
    private final CopilotCodeModeToolExecutor codeModeToolExecutor;
    /**
     * Polled before every call and while a concurrent segment waits; it is drained only in
     * harvestSteer, so a pending message stays queued until that runs.
     */
    private final CopilotSteerMailbox steerMailbox;
    /**
     * Cleared only when a steer is actually harvested.
     */
    private final ToolConfirmLedger confirmLedger;

    /* ===== 转向 / 并发编排配置 ===== */
    private final boolean steerToolBatchAtomic;
    /**
     * When true, sub-agent waits receive a hook that stops once the mailbox is non-empty; this is
     * independent of steerToolBatchAtomic.
     */
    private final boolean steerInterruptToolEnabled;
    /**
     * When false, concurrencyBlocked is true for every tool, so every call takes the boundary path
     * and runs one at a time.
     */
    private final boolean parallelEnabled;
    /**
     * Passed unchanged to submitParallel as the concurrency cap.
     */
    private final int parallelMaxConcurrency;
    /**
     * Values below 2 are raised to 2 by minConcurrentSegment.
     */
    private final int parallelMinBatch;

    /** 工具连续失败熔断阈值（{@code <=0} = 不熔断）。 */
    private final int consecutiveFailureLimit;

    /* ===== 运行态（跨工具批保留）===== */
    /** 引用重编号游标。 */
    private int referenceOffset = 0;
    /** 最近一次工具调用的指纹（工具名 + 参数）；用于重复调用检测。 */
    private String lastCallFingerprint = null;
    /** 同一指纹连续重复的次数（含首次）；连续 3 次即判为重复，跳过执行。 */
    private int repeatedCallCount = 0;
    /** 同因失败台账：工具名 + 失败摘要签名 → 同因失败次数（交错调用不打断计数）。 */
    private final Map<String, Integer> consecutiveFailures = new HashMap<>();
    /** 工具维度累计失败次数。 */
    private final Map<String, Integer> toolFailureTotal = new HashMap<>();
    /** 已发过 start 事件的 toolCallId（防重复发送）。 */
    private final Set<String> startedCallIds = new HashSet<>();
    /** 已落完结回执的 toolCallId（防重复回执）。 */
    private final Set<String> receiptedCallIds = new HashSet<>();
    /** 本批触发失败熔断：令 {@link #execute} 走熔断收口。 */
    private boolean fuseTripped;
    /** 已给过模型熔断后的终局解释机会：之后的工具批整批拒绝执行。 */
    private boolean failureSummaryOffered;
    /** 熔断原因（{@link #fuseTripped} 置位时落值）。 */
    private String fuseReceipt;
    /** 曾消费用户转向（见 {@link #steerConsumed()}）。 */
    private boolean steerConsumed;

    /**
     * Only stores collaborators and settings, without validation; all runtime state starts empty
     * or false.
     */
    CopilotReActToolBatch(String taskId,
                          CopilotReActConfig config,
                          AtomicBoolean interrupted,
                          CopilotEmitContext emitter,
                          ToolRegistry toolRegistry,
                          ToolExecutor toolExecutor,
                          CopilotSessionStore sessionStore,
                          CopilotHitlCoordinator hitlCoordinator,
                          CopilotSubAgentToolExecutor subAgentToolExecutor,
                          CopilotCodeModeToolExecutor codeModeToolExecutor,
                          CopilotSteerMailbox steerMailbox,
                          ToolConfirmLedger confirmLedger,
                          boolean steerToolBatchAtomic,
                          boolean steerInterruptToolEnabled,
                          boolean parallelEnabled,
                          int parallelMaxConcurrency,
                          int parallelMinBatch,
                          int consecutiveFailureLimit) {
        this.taskId = taskId;
        this.config = config;
        this.interrupted = interrupted;
        this.emitter = emitter;
        this.toolRegistry = toolRegistry;
        this.toolExecutor = toolExecutor;
        this.sessionStore = sessionStore;
        this.hitlCoordinator = hitlCoordinator;
        this.subAgentToolExecutor = subAgentToolExecutor;
        this.codeModeToolExecutor = codeModeToolExecutor;
        this.steerMailbox = steerMailbox;
        this.confirmLedger = confirmLedger;
        this.steerToolBatchAtomic = steerToolBatchAtomic;
        this.steerInterruptToolEnabled = steerInterruptToolEnabled;
        this.parallelEnabled = parallelEnabled;
        this.parallelMaxConcurrency = parallelMaxConcurrency;
        this.parallelMinBatch = parallelMinBatch;
        this.consecutiveFailureLimit = consecutiveFailureLimit;
    }

    /** 是否曾消费用户转向（供外层 loop 判是否续行）。 */
    boolean steerConsumed() {
        // Once set, it stays true; nothing in this class resets it.
        return steerConsumed;
    }

    /**
     * 执行一个工具批：熔断收口后的批整批拒绝 → 逐个执行 → 若本批触发失败熔断则收口并给模型一次终局解释机会。
     * 返回批结果：熔断收口后的残留批 {@code FAILED} / 转向 {@code STEERED} / 其余 {@code COMPLETED}。
     */
    Outcome execute(List<CopilotLlmMessage.ToolCall> toolCalls, int iteration) {
        // The refusal happens before runBatch, so these calls get no repeat detection, no ledger
        // update and no steer check.
        if (failureSummaryOffered) {
            // 熔断收口后模型仍发起工具调用：整批回执拒绝，绝不执行。
            log.warn("[ReAct] 熔断后模型仍发起 {} 条工具调用，本批全部拒绝执行: taskId={}", toolCalls.size(), taskId);
            // receiptSkipped ignores ids that already have a receipt, so answered calls are not
            // receipted twice.
            for (CopilotLlmMessage.ToolCall tc : toolCalls) {
                receiptSkipped(tc.getId(),
                        tc.getFunction() != null ? tc.getFunction().getName() : null,
                        FUSE_REFUSE_RECEIPT);
            }
            return Outcome.failed(fuseReceipt != null ? fuseReceipt : "工具连续失败满阈值，已终止执行。");
        }
        // A fuse trip stops the batch at the tripping call, so runBatch returns before later calls
        // run.
        Outcome batch = runBatch(toolCalls, iteration);
        // Only postProcess produces FAILED, and it sets fuseTripped at the same moment; every
        // other outcome is returned as is.
        if (batch.kind() != Kind.FAILED || !fuseTripped) {
            return batch;
        }
        return convergeAfterFuse(toolCalls, batch);
    }

    /** 工具失败熔断后的收口：补发回执 → 诊断指令落会话 → 给模型一次用自然语言解释并收口的机会。 */
    private Outcome convergeAfterFuse(List<CopilotLlmMessage.ToolCall> toolCalls, Outcome fuse) {
        // 为尚无回执的调用补发统一回执（receiptedCallIds 去重，已有回执的不重发）
        backfillMissingReceipts(toolCalls, FUSE_SKIP_RECEIPT);
        // The nudge is appended as a user message, so the model's next turn sees why its tools
        // stopped.
        sessionStore.append(taskId, CopilotLlmMessage.user(
                CopilotReActReceiptSupport.buildFailureFuseNudge(fuse.message())));
        failureSummaryOffered = true;     // 之后的工具批在 execute 入口整批拒绝
        log.warn("[ReAct] 连续失败满阈值，先给模型一次终局解释的机会: taskId={}, {}", taskId, fuse.message());
        // Returns COMPLETED rather than the FAILED outcome, so the caller treats the batch as
        // finished; the fuse explanation reaches the model only through the appended nudge.
        return Outcome.COMPLETED;
    }

    /** 为 toolCalls 逐一补发完结回执（{@link #receiptSkipped} 按 toolCallId 幂等，已有回执的不重发）。 */
    private void backfillMissingReceipts(List<CopilotLlmMessage.ToolCall> toolCalls, String receipt) {
        // Calls processed before the trip already hold receipts from postProcess, so only the
        // tripping batch's remaining and dropped calls get the fuse skip text.
        for (CopilotLlmMessage.ToolCall tc : toolCalls) {
            receiptSkipped(tc.getId(),
                    tc.getFunction() != null ? tc.getFunction().getName() : null,
                    receipt);
        }
    }

    /**
     * 执行一批工具调用：逐个分类为「安全段」或「归结」，安全段攒批由 {@link #flush} 决定并发/单线程。
     *
     * <p>归结（先 flush 掉前序安全段再单独处理）：残缺名 / 重复调用 / interactive（HITL）/
     * {@link #concurrencyBlocked 非并发安全}。</p>
     *
     * <p>转向协调：中断旗标置位 → 丢弃累积安全段并结束本批；邮箱有转向消息（非原子批模式）→
     * 为累积安全段补跳过回执，再由 {@link #harvestSteer} 把转向写入会话并为余下调用补回执。</p>
     *
     * @return 批结果：转向 {@code STEERED}，工具连续失败熔断 {@code FAILED}，其余 {@code COMPLETED}
     */
    private Outcome runBatch(List<CopilotLlmMessage.ToolCall> toolCalls, int iteration) {
        // Plain calls waiting to run, kept in original order; cleared after each flush at a
        // boundary or steer point.
        List<Slot> run = new ArrayList<>();

        for (int ti = 0; ti < toolCalls.size(); ti++) {
            // 中断：丢弃累积安全段，不再执行余下调用
            if (interrupted.get()) {
                // Interrupt returns COMPLETED, not INTERRUPTED, and the pending and remaining
                // calls receive no receipt at all.
                return discard(run, Abandon.INTERRUPT);
            }

            // 非原子批模式下，工具调用之间检查转向消息
            if (!steerToolBatchAtomic && !steerMailbox.isEmpty(taskId)) {
                Outcome flush = discard(run, Abandon.STEER);     // 累积安全段补跳过回执
                if (flush.kind() != Kind.COMPLETED) {
                    return flush;
                }
                run.clear();
                // If drain finds nothing, harvestSteer returns null and call ti proceeds normally.
                Outcome steer = harvestSteer(toolCalls, ti, iteration);
                if (steer != null) {
                    return steer;                                 // STEERED
                }
            }

            CopilotLlmMessage.ToolCall tc = toolCalls.get(ti);
            CopilotLlmMessage.Function function = tc.getFunction();
            String toolName = function != null ? function.getName() : null;
            String toolCallId = tc.getId();
            boolean missingToolName = toolName == null || toolName.isBlank();
            // Args are parsed even when the name is missing so that missingToolNameReceipt can use
            // them.
            Map<String, Object> args = CopilotReActArgSupport.parseArgs(function != null ? function.getArguments() : null);
            // The HITL lookup is only made for a non-blank name.
            boolean interactive = !missingToolName && hitlCoordinator.isHitlTool(toolRegistry, toolName);

            // 重复调用检测：工具名 + 参数完全相同视为重复，连续 3 次即跳过执行；交错调用打断计数。
            String fingerprint = CopilotReActArgSupport.callFingerprint(toolName, function);
            // Example: A(x), A(x), A(x) gives counts 1, 2, 3 and the third is skipped; A(x), B,
            // A(x) resets to 1. The count survives across batches, and interactive or nameless
            // calls still move the fingerprint although they are never flagged as repeats.
            if (fingerprint.equals(lastCallFingerprint)) {
                repeatedCallCount++;
            } else {
                lastCallFingerprint = fingerprint;
                repeatedCallCount = 1;
            }
            // A fourth identical call reaches count 4 and is skipped again; the streak breaks only
            // when the fingerprint changes.
            boolean repeatedCall = !interactive && !missingToolName
                    && (repeatedCallCount >= 3);

            if (repeatedCall) {
                log.warn("[ReAct] 重复调用同一工具与参数 {} 次，跳过执行: tool={}, taskId={}", repeatedCallCount, toolName, taskId);
            }

            Slot slot = new Slot(toolCallId, toolName, args, interactive, missingToolName, fingerprint);

            // 残缺名 / 重复调用 / interactive / 非并发安全 → 归结：先 flush 掉前序安全段，再单独处理
            if (missingToolName || repeatedCall || interactive || concurrencyBlocked(toolName)) {
                // A fuse trip inside the flush returns FAILED at once; this call and the later
                // ones are then receipted by backfillMissingReceipts.
                Outcome boundary = flush(run, Abandon.NONE);
                if (boundary.kind() != Kind.COMPLETED) {
                    return boundary;
                }
                run.clear();
                emitStart(slot);

                // 残缺 function.name 或重复调用时不执行，给模型失败回执
                if (missingToolName) {
                    slot.result = ToolCallResult.failure(
                            CopilotReActReceiptSupport.missingToolNameReceipt(toolRegistry, args));
                } else if (repeatedCall) {
                    slot.result = ToolCallResult.failure(
                            "已跳过执行：这是连续第 " + repeatedCallCount + " 次用完全相同的参数调用 " + toolName
                                    + "，重复调用不会得到不同结果。请改变策略（换一个工具、修正参数、或缩小范围后再试）；"
                                    + "确实无法推进时用 ask_user 向用户澄清，不要继续空转。");
                } else if (interactive) {
                    // 挂起等待用户回答
                    slot.result = hitlCoordinator.executeHitlTool(toolRegistry, config, taskId, toolName, toolCallId, args, emitter);
                } else if (subAgentToolExecutor.isSubagentTool(toolName)) {
                    // 启用转向中断时传入停止等待钩子：邮箱有转向消息即停止等待子 agent
                    BooleanSupplier stopWaiting = steerInterruptToolEnabled
                            ? (() -> !steerMailbox.isEmpty(taskId)) : null;
                    // Sub-agent, code-mode and meta tools are dispatched before the registry
                    // checks, so they run without a contains lookup.
                    slot.result = subAgentToolExecutor.executeSubagentTool(config, toolName, toolCallId, args, emitter, stopWaiting);
                } else if (codeModeToolExecutor.isCodeModeTool(toolName)) {
                    slot.result = codeModeToolExecutor.executeCodeModeTool(config, toolRegistry, toolExecutor, toolCallId, args, emitter);
                } else if (ToolRoutingSupport.isMetaTool(toolName)) {
                    slot.result = subAgentToolExecutor.executeMetaTool(toolRegistry, toolName, args);
                } else if (toolRegistry.existsInactive(toolName)) {
                    slot.result = ToolCallResult.failure("工具 " + toolName + " 尚未加载。请先调用 load_tools（传 names 或 category）加载该工具后再调用。");
                } else if (!toolRegistry.contains(toolName)) {
                    slot.result = ToolCallResult.failure(
                            CopilotReActReceiptSupport.unknownToolReceipt(toolRegistry, toolName));
                } else {
                    slot.result = toolExecutor.execute(toolRegistry, toolName, args, toolCallId);
                }

                Outcome post = postProcess(slot);
                if (post.kind() != Kind.COMPLETED) {
                    return post;
                }
                log.debug("[ReAct] 工具执行: tool={}, success={}, toolCallId={}",
                        toolName, slot.result.isSuccess(), toolCallId);
            } else {
                run.add(slot);     // 安全段攒批，等下一个归结点/循环末统一 flush
            }
        }

        // Runs the trailing segment; a batch made only of plain calls is executed entirely here.
        return flush(run, Abandon.NONE);
    }

    /** 并发安全性判定：总开关关闭 / 注册表未标记并发安全 / 子 agent / code_mode / 元工具一律串行。 */
    private boolean concurrencyBlocked(String toolName) {
        // Any one condition forces serial handling; e.g. a registry-marked parallel-safe meta tool
        // is still blocked.
        return !parallelEnabled
                || !toolRegistry.isParallelSafe(toolName)
                || subAgentToolExecutor.isSubagentTool(toolName)
                || codeModeToolExecutor.isCodeModeTool(toolName)
                || ToolRoutingSupport.isMetaTool(toolName);
    }

    /** 并发段最小长度：至少 2 个调用（且不少于 parallelMinBatch）才并发执行。 */
    private int minConcurrentSegment() {
        // Example: parallelMinBatch 0 gives 2 and 5 gives 5; a four-call segment with minimum 5
        // then runs serially.
        return Math.max(2, parallelMinBatch);
    }

    /**
     * 段 flush：需丢弃时交给 {@link #discard}；不足并发段最小长度时逐个执行（发 start → 执行 → 后处理）；
     * 否则先发完 start 再并发提交，等待期间若有转向消息（非原子批模式）则停止等待，
     * 被放弃的调用补跳过回执，其余按 index 取回后串行后处理。
     *
     * @return 后处理非 COMPLETED（熔断）时返回该结果，否则 COMPLETED
     */
    private Outcome flush(List<Slot> run, Abandon abandon) {
        // A non-NONE abandon always goes to discard, whether or not the segment is empty.
        if (run.isEmpty()) {
            return abandon == Abandon.NONE ? Outcome.COMPLETED : discard(run, abandon);
        }
        if (abandon != Abandon.NONE) {
            return discard(run, abandon);
        }

        // Each call is post-processed before the next starts, so a fuse trip leaves the rest of
        // the segment unstarted.
        if (run.size() < minConcurrentSegment()) {
            // 单线程逐个：start → 执行 → 后处理
            for (Slot slot : run) {
                emitStart(slot);
                slot.result = toolExecutor.execute(toolRegistry, slot.toolName, slot.args, slot.toolCallId);
                Outcome post = postProcess(slot);
                if (post.kind() != Kind.COMPLETED) {
                    return post;
                }
                log.debug("[ReAct] 工具执行: tool={}, success={}, toolCallId={}",
                        slot.toolName, slot.result.isSuccess(), slot.toolCallId);
            }
            return Outcome.COMPLETED;
        }

        // 并发段：先按段内原始顺序发完整批 start
        for (Slot slot : run) {
            emitStart(slot);
        }
        List<ToolExecutor.ParallelCall> calls = new ArrayList<>(run.size());
        for (Slot slot : run) {
            calls.add(new ToolExecutor.ParallelCall(slot.toolName, slot.args, slot.toolCallId));
        }
        // Results are addressed by position in calls, which matches the index in run.
        ToolExecutor.ParallelToolBatch batch = toolExecutor.submitParallel(toolRegistry, calls, parallelMaxConcurrency);
        log.debug("[ReAct] 并发段: taskId={}, size={}, 上限={}", taskId, run.size(), parallelMaxConcurrency);
        // 等待期间有转向消息（非原子批模式）则停止等待
        batch.await(AWAIT_POLL_MILLIS,
                () -> !steerToolBatchAtomic && !steerMailbox.isEmpty(taskId));

        // 按 index 取回结果；被放弃的调用补跳过回执，其余串行后处理
        for (int i = 0; i < run.size(); i++) {
            Slot slot = run.get(i);
            // Post-processing happens here on the calling thread, one result at a time, so the
            // shared maps and reference cursor are touched only from this thread.
            ToolCallResult result = batch.result(i);
            // Abandoned calls get the steer skip receipt, but the mailbox is not drained here; if
            // more calls follow in the batch, the check at the top of runBatch harvests it.
            if (ToolExecutor.ParallelToolBatch.isAbandonedResult(result)) {
                emitSkip(slot);
                continue;
            }
            slot.result = result;
            // On a fuse trip, the results after the tripping one are dropped and later get the
            // fuse skip receipt, even though those tools were submitted.
            Outcome post = postProcess(slot);
            if (post.kind() != Kind.COMPLETED) {
                return post;
            }
            log.debug("[ReAct] 工具执行: tool={}, success={}, toolCallId={}",
                    slot.toolName, slot.result.isSuccess(), slot.toolCallId);
        }
        return Outcome.COMPLETED;
    }

    /** 下发段内调用的 start 事件（携带参数与工具定义）。 */
    private void emitStart(Slot slot) {
        emitStartOnce(slot.toolCallId, slot.toolName, slot.args);
    }

    /** 按 toolCallId 去重下发 start 事件。 */
    private void emitStartOnce(String toolCallId, String toolName, Map<String, Object> args) {
        // Set.add is false for a known id, so each call id gets at most one start event.
        if (!startedCallIds.add(toolCallId)) {
            return;
        }
        // The registry definition is sent along with the args.
        emitter.emitToolCallStart(toolCallId, toolName, args, toolRegistry.definitionOf(toolName));
    }

    /**
     * 丢弃累积段：STEER 逐个补跳过回执；其余（中断）只记日志、静默丢弃。总是返回 COMPLETED。
     */
    private Outcome discard(List<Slot> run, Abandon abandon) {
        // Steer skips go through receiptSkipped, so slots already receipted are left alone.
        if (abandon == Abandon.STEER) {
            for (Slot slot : run) {
                emitSkip(slot);
            }
            return Outcome.COMPLETED;
        }
        // The interrupt path sends no events and writes no session messages for the dropped slots.
        if (!run.isEmpty()) {
            log.info("[ReAct] 任务中断，段内 {} 个调用未执行: taskId={}", run.size(), taskId);
        }
        return Outcome.COMPLETED;
    }

    /** 补「因用户转向未执行」回执——receiptSkipped 按 callId 幂等。 */
    private void emitSkip(Slot slot) {
        receiptSkipped(slot.toolCallId, slot.toolName, STEER_SKIP_RECEIPT);
    }

    /**
     * 补跳过/拒绝回执：补 start（可能从未发过）+ 失败的结束事件 + 回执落会话。按 callId 幂等。
     */
    private void receiptSkipped(String toolCallId, String toolName, String receipt) {
        // The id is marked first, so any later receipt or start for it becomes a no-op.
        if (!receiptedCallIds.add(toolCallId)) {
            return;
        }
        // A skipped call may never have been announced; the start with empty args ensures clients
        // see a start before the end.
        emitStartOnce(toolCallId, toolName, Map.of());         // 可能从未发过 start，补一个
        // Always reported as a failure with no references.
        emitter.emitToolCallEnd(toolCallId, toolName, false, receipt, null);
        // The session gets a tool message for the id, so the model sees an answer for every call
        // it issued.
        sessionStore.append(taskId, CopilotLlmMessage.tool(toolCallId, receipt));
    }

    /**
     * 单工具结果后处理：未返回结果兜底 → 引用重编号 → external 结果脱敏并包围 → SSE end（携带 references）+
     * tool 消息落会话 → 失败台账 / 连续失败熔断。
     *
     * @return 触发熔断时 {@code FAILED}，否则 COMPLETED
     */
    private Outcome postProcess(Slot slot) {
        String toolName = slot.toolName;
        String toolCallId = slot.toolCallId;
        ToolCallResult result = slot.result;

        // 未返回任何结果兜底：null 不得给下游
        if (result == null) {
            // A missing result becomes a failure, so it is counted in the failure ledger like any
            // other failure.
            result = ToolCallResult.failure("工具 " + (slot.missingToolName ? "(未命名工具)" : toolName)
                    + " 未返回任何结果（处理器异常退出），请换用其它工具或修正参数后重试。");
            slot.result = result;
        }

        // 引用重编号：多轮工具调用时把后续引用编号顺延
        if (result.getReferences() != null && !result.getReferences().isEmpty()) {
            // renumberReferences returns the new cursor, and the next result with references
            // continues from it, also across batches.
            referenceOffset = CopilotReActReceiptSupport.renumberReferences(result, referenceOffset);
        }

        String trust = toolRegistry.trustOf(toolName);
        // Only the exact trust value "external" triggers sanitizing; any other or null value
        // passes output through unchanged.
        boolean externalResult = "external".equals(trust);
        String displayOutput = result.getOutput();          // SSE 展示（external 时为脱敏后内容）
        String modelOutput = displayOutput;                 // 送模型（external 时包围）
        if (externalResult) {
            // The session copy is the sanitized content wrapped for the model, while the failure
            // signature below still uses the raw result.getOutput().
            ToolkitContentTrust.Sanitized sanitized = ToolkitContentTrust.sanitize(taskId, toolName, displayOutput);
            displayOutput = sanitized.content();
            modelOutput = ToolkitContentTrust.wrapExternal(toolName, displayOutput);
            // 记录脱敏命中的安全信号
            hitlCoordinator.recordSecurityHits(config, "tool_result", toolName, toolCallId, sanitized.signals(), displayOutput);
        }
        emitter.emitToolCallEnd(toolCallId, toolName, result.isSuccess(), displayOutput, result.getReferences(), trust);
        sessionStore.append(taskId, CopilotLlmMessage.tool(toolCallId, modelOutput));
        // From here on, fuse backfill or steer skips for this id do nothing.
        receiptedCallIds.add(toolCallId);     // 已落完结回执：同 callId 不再补跳过回执

        // An interactive result clears every tool's counts whether or not it succeeded, and its
        // own failures are never counted.
        if (slot.interactive) {
            clearFailureLedger();              // 用户已介入，此前的失败台账作废
        } else if (result.isSuccess()) {
            String toolKey = failureToolKey(slot);
            // Example: entries read#timeout and read#notfound are both removed on one read
            // success, together with read's total; other tools' entries stay.
            consecutiveFailures.keySet().removeIf(k -> k.startsWith(toolKey + FAILURE_KEY_SEP)); // 同工具成功清掉历史失败
            toolFailureTotal.remove(toolKey);
        } else {
            String toolKey = failureToolKey(slot);
            String signature = CopilotReActArgSupport.failureSignature(result.getOutput());
            // Example with limit 3: the third failure with the same signature trips the fuse; with
            // varying signatures the sixth failure of the tool (3 × 2) trips it. A limit of 0 or
            // less never trips.
            int sameCause = consecutiveFailures.merge(toolKey + FAILURE_KEY_SEP + signature, 1, Integer::sum);
            int sameTool = toolFailureTotal.merge(toolKey, 1, Integer::sum);
            log.warn("[ReAct] 工具失败: tool={}, 同因={} 次, 同工具累计={} 次, 阈值={}, 失败摘要={}, 调用指纹={}, taskId={}",
                    toolKey, sameCause, sameTool, consecutiveFailureLimit, signature, slot.callFingerprint, taskId);
            if (consecutiveFailureLimit > 0
                    && (sameCause >= consecutiveFailureLimit
                    || sameTool >= consecutiveFailureLimit * TOTAL_FAILURE_FACTOR)) {
                fuseTripped = true;
                // Kept in a field so that refused later batches can return the same message.
                fuseReceipt = "工具 " + toolKey + " 连续失败 " + sameCause + " 次（同工具累计 " + sameTool + " 次），已止损。"
                        + "最后一次失败原因：" + displayOutput;
                return Outcome.failed(fuseReceipt);
            }
        }
        return Outcome.COMPLETED;
    }

    /** 失败台账键：残缺名统一归到同一描述串。 */
    private static String failureToolKey(Slot slot) {
        // All nameless calls share one key, so their failures accumulate together.
        return slot.missingToolName ? "(未命名工具)" : slot.toolName;
    }

    /** 作废全部失败台账（interactive 调用或用户转向时）。 */
    private void clearFailureLedger() {
        // The log line is written only when there was something to clear.
        if (!consecutiveFailures.isEmpty() || !toolFailureTotal.isEmpty()) {
            log.info("[ReAct] 用户已介入，作废此前的连续失败台账: taskId={}, 原签名账={}", taskId, consecutiveFailures);
        }
        consecutiveFailures.clear();
        toolFailureTotal.clear();
    }

    /**
     * 协调一次用户转向：取出邮箱中的转向消息写入会话；若有转向，作废确认账与失败台账，
     * 并为从 fromIndex 起的余下调用补跳过回执。
     *
     * @return 有转向 → {@code STEERED}；无转向 → null（调用方继续执行）
     */
    private Outcome harvestSteer(List<CopilotLlmMessage.ToolCall> toolCalls, int fromIndex, int iteration) {
        // drain takes the messages out of the mailbox, so each steer is applied once.
        List<String> toolSteers = steerMailbox.drain(taskId);

        for (String steerText : toolSteers) {
            sessionStore.append(taskId, CopilotLlmMessage.user("【用户实时转向】" + steerText));
            // One steer-applied event is emitted per message, tagged as occurring in a tool batch.
            emitter.emitSteerApplied(iteration, "tool_batch");
        }
        if (toolSteers.isEmpty()) {
            return null;
        }

        steerConsumed = true;
        // A steer also discards the task's stored confirmations, along with the failure ledger
        // below.
        confirmLedger.clear(taskId);
        clearFailureLedger();         // 用户转向：此前的连续失败台账作废
        // Starts at fromIndex, the call that was about to run, so it is skipped too.
        for (int ri = fromIndex; ri < toolCalls.size(); ri++) {    // 余下调用 → 跳过回执
            CopilotLlmMessage.ToolCall remaining = toolCalls.get(ri);
            String rName = remaining.getFunction() != null ? remaining.getFunction().getName() : null;
            receiptSkipped(remaining.getId(), rName, STEER_SKIP_RECEIPT);
        }
        return Outcome.STEERED;
    }

    /** 工具批 / 段执行结果类型。 */
    enum Kind { COMPLETED, INTERRUPTED, STEERED, FAILED }

    /**
     * 工具段 / 批执行结果：{@code message} 仅 {@link Kind#FAILED} 时携带（工具连续失败熔断的终止说明）。
     */
    record Outcome(Kind kind, String message) {
        /**
         * Shared constants carry a null message; only failed creates a message-bearing instance.
         */
        static final Outcome COMPLETED = new Outcome(Kind.COMPLETED, null);
        static final Outcome INTERRUPTED = new Outcome(Kind.INTERRUPTED, null);
        static final Outcome STEERED = new Outcome(Kind.STEERED, null);

        static Outcome failed(String message) {
            return new Outcome(Kind.FAILED, message);
        }
    }

    /** 段的收尾语义：正常执行 / 因转向丢弃 / 因中断丢弃。 */
    private enum Abandon { NONE, STEER, INTERRUPT }

    /** 单个工具调用的跟踪槽。 */
    private static final class Slot {
        /**
         * Identifies the call in events, session messages and the dedup sets; may be null if the
         * model omitted it.
         */
        final String toolCallId;
        final String toolName;
        final Map<String, Object> args;
        final boolean interactive;
        final boolean missingToolName;
        final String callFingerprint;     // 「名+参数」指纹（供诊断日志）
        /**
         * Set once by the executing path; postProcess replaces a null value with a failure result.
         */
        ToolCallResult result;

        Slot(String toolCallId, String toolName, Map<String, Object> args,
             boolean interactive, boolean missingToolName, String callFingerprint) {
            this.toolCallId = toolCallId;
            this.toolName = toolName;
            this.args = args;
            this.interactive = interactive;
            this.missingToolName = missingToolName;
            this.callFingerprint = callFingerprint;
        }
    }
}
