/*
 * Runs registered tools for callers through one pipeline: look up the entry, pass the arguments
 * through the ordered gate chain, run the handler, then notify every listener with the result,
 * status and elapsed time. The sequential entry points and each item of a parallel batch all end
 * in guardAndRun, and they differ only in the invoker closure that calls the handler and applies
 * the timeout. Non-HITL handlers run on a shared virtual-thread executor, bounded by
 * toolTimeoutSeconds, while HITL handlers run on whichever thread reaches the invoker. Gates and
 * listeners are set once through the injection setters and afterwards only read.
 */
package com.telletro.infra.harness.toolkit;

import com.telletro.infra.harness.toolkit.gate.ExecutionStatus;
import com.telletro.infra.harness.toolkit.gate.GateDecision;
import com.telletro.infra.harness.toolkit.gate.ToolExecutionListener;
import com.telletro.infra.harness.toolkit.gate.ToolExecutionOutcome;
import com.telletro.infra.harness.toolkit.gate.ToolGate;
import com.telletro.infra.harness.toolkit.gate.ToolInvocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 工具执行器。
 *
 * <h3>超时与中断</h3>
 * <ul>
 *   <li><b>HITL 工具</b>：直接在调用线程执行，不受统一超时约束。</li>
 *   <li><b>非 HITL 工具{@link #execute(ToolRegistry, String, Map, String)}</b>：
 *       在虚拟线程中执行，单次调用有超时上限，超时后返回失败凭条。</li>
 *   <li><b>并行批{@link #submitParallel}</b>：多个调用作为多个虚拟线程同时发出
 *       （默认 {@value #DEFAULT_MAX_CONCURRENCY} 路并发），由 {@link ParallelToolBatch}
 *       提供有界轮询的等待原语，可被中断或协作取消；与顺序路径共用同一套
 *       gate / listener / 超时语义。</li>
 * </ul>
 *
 * <h3>闸门与监听器体系</h3>
 * 当注入了{@link ToolGate}/{@link ToolExecutionListener}时，每次实际下发前依次经过
 * 权限闸门判定，执行后发出审计通知；未注入任何组件时跳过这两步。
 */
@Slf4j
@Component
public class ToolExecutor {

    /** 单次工具执行超时(秒) */
    private static final long TOOL_TIMEOUT_SECONDS = 600;

    /** 并行批默认并发上限 */
    public static final int DEFAULT_MAX_CONCURRENCY = 4;

    /** 共享的工具执行虚拟线程池 */
    private static final ExecutorService TOOL_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Sorted by ascending order when injected; it stays empty when no gate beans exist, and then
     * applyGates returns the arguments unchanged.
     */
    private List<ToolGate> gates = List.of();
    /**
     * Unmodifiable snapshot of the injected listeners; while it is empty, fireListeners does
     * nothing.
     */
    private List<ToolExecutionListener> listeners = List.of();

    /** 单次调用超时(秒) */
    long toolTimeoutSeconds = TOOL_TIMEOUT_SECONDS;

    /**
     * 注入的权限闸门（按 {@link ToolGate#order()} 升序执行）。为空时跳过闸门（默认）。
     */
    @Autowired(required = false)
    public void setGates(List<ToolGate> gates) {
        // A null list becomes empty; the stream sort is stable, so two gates with the same order
        // keep their injection order, and toList yields an unmodifiable list.
        this.gates = (gates == null ? List.<ToolGate>of() : gates).stream()
                .sorted(Comparator.comparingInt(ToolGate::order))
                .toList();
    }

    /** 注入的执行后监听器。为空时跳过审计通知（默认）。 */
    @Autowired(required = false)
    public void setListeners(List<ToolExecutionListener> listeners) {
        // List.copyOf yields an unmodifiable list that later changes to the injected list cannot
        // reach; it also rejects null elements.
        this.listeners = listeners == null ? List.of() : List.copyOf(listeners);
    }

    /**
     * 执行工具（非 HITL，带超时保护）。HITL 工具在调用线程直接执行。
     *
     * @param registry   工具注册表
     * @param toolName   工具名
     * @param args       执行参数
     * @param toolCallId 工具调用 ID
     * @return 工具执行结果
     */
    public ToolCallResult execute(ToolRegistry registry, String toolName,
                                  Map<String, Object> args, String toolCallId) {
        // An unknown name is answered with a failure result directly: no gate runs and no listener
        // is notified, because guardAndRun needs the entry's definition.
        ToolRegistry.ToolEntry entry = registry.get(toolName);
        if (entry == null) {
            return ToolCallResult.failure("工具不存在: " + toolName);
        }
        // The invoker is built per call, so the closure captures this entry and call id;
        // guardAndRun later hands it the arguments as the gates left them.
        return guardAndRun(registry, entry, toolName, toolCallId, args,
                timeoutInvoker(registry, entry, toolName, toolCallId));
    }

    /**
     * 执行 codeMode 沙箱内的 inner 工具。
     *
     * <p>inner 工具照常经 {@link #guardAndRun}（gate 链 + 工具级超时 + listener 链），
     * 并在交给 listener 的标记中写入 {@code isCodeModeInner}，以及非空时的 {@code codeModeCallId}。
     *
     * @param codeModeCallId 当次 codeMode 调用 id（可为空）
     */
    public ToolCallResult executeInnerCodeModeTool(ToolRegistry registry, String toolName,
                                                   Map<String, Object> args, String toolCallId,
                                                   String codeModeCallId) {
        ToolRegistry.ToolEntry entry = registry.get(toolName);
        if (entry == null) {
            return ToolCallResult.failure("工具不存在: " + toolName);
        }
        // A mutable map is needed because the call id tag is added only conditionally; listeners
        // receive these tags through the outcome.
        Map<String, Object> tags = new HashMap<>();
        tags.put("isCodeModeInner", true);
        // A null or blank id leaves the key absent rather than storing an empty value, so
        // listeners can test for the key's presence.
        if (codeModeCallId != null && !codeModeCallId.isBlank()) {
            tags.put("codeModeCallId", codeModeCallId);
        }
        return guardAndRun(registry, entry, toolName, toolCallId, args,
                timeoutInvoker(registry, entry, toolName, toolCallId), tags);
    }

    /** 单次调用的"带超时执行"闭包：HITL 工具直接执行，其余在虚拟线程中限时执行。 */
    private Function<Map<String, Object>, Classified> timeoutInvoker(
            ToolRegistry registry, ToolRegistry.ToolEntry entry, String toolName, String toolCallId) {
        // effectiveArgs are the arguments after the gate chain, not necessarily the caller's
        // original map.
        return effectiveArgs -> {
            ToolHandler handler = entry.handler();
            // HITL handlers skip the executor and the timeout: the handler runs on the current
            // thread, and invokeHandler has already turned any exception into a failure result.
            if (handler.isHitl()) {
                return classify(invokeHandler(handler, registry, toolName, toolCallId, effectiveArgs));
            }
            Future<ToolCallResult> future = TOOL_EXECUTOR.submit(() ->
                    invokeHandler(handler, registry, toolName, toolCallId, effectiveArgs));
            try {
                // get with a limit makes the calling thread wait at most toolTimeoutSeconds; with
                // the default of 600, a handler still running after ten minutes takes the TIMEOUT
                // branch below.
                ToolCallResult result = future.get(toolTimeoutSeconds, TimeUnit.SECONDS);
                return classify(result);
            } catch (java.util.concurrent.TimeoutException e) {
                log.warn("工具执行超时({}s): tool={}, toolCallId={}", toolTimeoutSeconds, toolName, toolCallId);
                // Status TIMEOUT lets listeners tell a slow tool from a failed one, and the
                // receipt text carries the configured limit.
                return new Classified(timeoutReceipt(toolName), ExecutionStatus.TIMEOUT);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller and stops the handler's thread.
                Thread.currentThread().interrupt();
                future.cancel(true);
                log.warn("工具执行被中断: tool={}, toolCallId={}", toolName, toolCallId);
                return new Classified(failureReceipt(toolName, e), ExecutionStatus.FAILED);
            } catch (Exception e) {
                log.error("工具执行失败: tool={}, toolCallId={}", toolName, toolCallId, e);
                // Any other exception from get ends as FAILED, with the exception message in the
                // receipt.
                return new Classified(failureReceipt(toolName, e), ExecutionStatus.FAILED);
            }
        };
    }

    /**
     * 并行提交一批工具调用。
     *
     * <p>每个调用作为虚拟线程同时发出（受 {@code maxConcurrency} 信号量限流），
     * 共用同一套{@link #guardAndRun}（闸门 + 超时 + listener）。调用方通过
     * {@link ParallelToolBatch#await} + {@link ParallelToolBatch#result} 取回结果。
     *
     * @param maxConcurrency 并发上限（{@code <= 0} 取 {@link #DEFAULT_MAX_CONCURRENCY}）
     */
    public ParallelToolBatch submitParallel(ToolRegistry registry, List<ParallelCall> calls,
                                            int maxConcurrency) {
        // Zero or a negative limit falls back to the default, so maxConcurrency 0 gives 4
        // concurrent calls rather than none.
        return new ParallelToolBatch(this, registry, calls,
                maxConcurrency > 0 ? maxConcurrency : DEFAULT_MAX_CONCURRENCY);
    }

    /** 一条并行调用的入参（与 {@link #execute} 同形）。 */
    public record ParallelCall(String toolName, Map<String, Object> args, String toolCallId) {
    }

    /**
     * 并行批的句柄。
     *
     * <p>{@link #await(long, java.util.function.BooleanSupplier)} 对"全部完成"做有界轮询，
     * 并周期检查中断条件；置弃后尚未开始的调用不再执行，直接返回 {@link #ABANDONED}。
     */
    public static final class ParallelToolBatch {

        /** 被弃置而未执行的调用的结果标记 */
        public static final String ABANDONED_MARK = "__parallel_batch_abandoned__";
        /** 被弃置而未执行的调用的占位结果 */
        public static final ToolCallResult ABANDONED = ToolCallResult.failure(ABANDONED_MARK);

        /**
         * One future per call, in the order of the calls list, so result(i) matches calls.get(i);
         * the list is filled in the constructor and only read afterwards.
         */
        private final List<CompletableFuture<ToolCallResult>> futures = new ArrayList<>();
        /**
         * Shared by every task of the batch; once set it is never cleared, so an abandoned batch
         * stays abandoned.
         */
        private final AtomicBoolean abandoned = new AtomicBoolean(false);

        private ParallelToolBatch(ToolExecutor executor, ToolRegistry registry,
                                  List<ParallelCall> calls, int maxConcurrency) {
            // The semaphore belongs to this batch alone, so the limit applies per batch and not
            // across batches running at the same time.
            Semaphore permits = new Semaphore(maxConcurrency);
            // 每项经 executeOne 执行（gate / 超时 / listener 与顺序路径一致）
            for (ParallelCall call : calls) {
                // Every call gets its own virtual thread at once, and throttling happens inside
                // the task: with 10 calls and a limit of 4, four run while six block in acquire.
                futures.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        // Acquiring inside the task rather than before submitting keeps the
                        // constructor from ever blocking.
                        permits.acquire();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // An interrupted waiter never held a permit, so it returns before the try
                        // block and does not release one.
                        return ABANDONED;
                    }
                    try {
                        // Checked after the permit is obtained, so a call blocked in acquire when
                        // abandonPending ran returns ABANDONED as soon as it gets a permit; calls
                        // already inside executeOne keep running.
                        if (abandoned.get()) {
                            return ABANDONED;    // 置弃后不再启动后续调用
                        }
                        // executeOne catches its own failures, so the future normally completes
                        // with a result rather than exceptionally.
                        return executor.executeOne(registry, call);
                    } finally {
                        // Released in finally, so a failing or abandoned call frees its slot for
                        // the next waiting task.
                        permits.release();
                    }
                }, TOOL_EXECUTOR));
            }
        }

        public int size() {
            return futures.size();
        }

        /**
         * 等待全部完成。
         *
         * @param pollMillis   轮询间隔(毫秒)，≤0 表示无限阻塞 join
         * @param abandonCheck 每轮调用的中断检查（可为 null）；返回 true 即置弃
         * @return true=全部完成；false=等待线程被中断
         */
        public boolean await(long pollMillis, java.util.function.BooleanSupplier abandonCheck) {
            // Each round first checks the abandon condition, then waits at most pollMillis for all
            // futures; with pollMillis 200, a condition that turns true is seen within about 200
            // ms.
            while (true) {
                // Abandoning does not end the loop: waiting goes on until running calls finish and
                // the not-yet-started ones complete with ABANDONED.
                if (abandonCheck != null && abandonCheck.getAsBoolean()) {
                    abandonPending();
                }
                try {
                    if (pollMillis > 0) {
                        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                                .get(pollMillis, TimeUnit.MILLISECONDS);
                    } else {
                        // With pollMillis of zero or less, join blocks until everything completes,
                        // and abandonCheck is evaluated only once, before the join; join does not
                        // respond to interruption.
                        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    }
                    return true;
                } catch (java.util.concurrent.TimeoutException timeout) {
                    // 继续：回到循环顶部再检查中断条件后重试
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and stops further calls from
                    // starting; the false return tells the caller that some results may not be
                    // ready.
                    Thread.currentThread().interrupt();
                    abandonPending();
                    return false;
                } catch (ExecutionException e) {
                    log.error("并发工具批等待异常: {}", e.getMessage(), e);
                    // An item that completed exceptionally still counts as done; result(index)
                    // turns its exception into a failure result.
                    return true;
                }
            }
        }

        /** 置弃：尚未开始的调用在启动点短路为 {@link #ABANDONED}。 */
        public void abandonPending() {
            // Only sets the flag: no running task is cancelled or interrupted.
            abandoned.set(true);
        }

        public boolean isAbandoned() {
            return abandoned.get();
        }

        /** 取第 i 项结果（不阻塞）；未就绪时返回失败提示。 */
        public ToolCallResult result(int index) {
            // The index follows the calls list passed to submitParallel; an out-of-range index
            // throws from List.get.
            CompletableFuture<ToolCallResult> f = futures.get(index);
            // Unfinished items, for example after await returned false, yield a failure asking for
            // the tool to be called again, instead of blocking here.
            if (!f.isDone()) {
                return ToolCallResult.failure("工具结果未就绪（并发批等待被中断），请重新调用该工具。");
            }
            try {
                // get cannot block here because isDone was checked above.
                ToolCallResult r = f.get();
                // null 结果折成失败提示，避免下游空指针
                return r != null ? r : ToolCallResult.failure("工具未返回任何结果（处理器异常退出），请换用其它工具或修正参数后重试。");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return ToolCallResult.failure("工具结果读取被中断，请重新调用该工具。");
            } catch (ExecutionException e) {
                log.error("并发工具执行异常: {}", e.getMessage(), e);
                return ToolCallResult.failure("工具执行失败: " + e.getMessage());
            }
        }

        /** 是否为被弃置调用的占位结果。 */
        public static boolean isAbandonedResult(ToolCallResult result) {
            // Matching is by output text against ABANDONED_MARK; a null result is never treated as
            // abandoned.
            return result != null && ABANDONED_MARK.equals(result.getOutput());
        }
    }

    /** 一条并行调用的执行（闸门 + 超时 + listener，同顺序路径）。 */
    private ToolCallResult executeOne(ToolRegistry registry, ParallelCall call) {
        String toolName = call.toolName();
        // Same lookup as execute: a missing tool fails without running gates or listeners.
        ToolRegistry.ToolEntry entry = registry.get(toolName);
        if (entry == null) {
            return ToolCallResult.failure("工具不存在: " + toolName);
        }
        // This invoker mirrors timeoutInvoker but uses orTimeout, so a timeout arrives as an
        // ExecutionException whose cause is a TimeoutException.
        return guardAndRun(registry, entry, toolName, call.toolCallId(), call.args(), effectiveArgs -> {
            ToolHandler handler = entry.handler();
            if (handler.isHitl()) {
                return classify(invokeHandler(handler, registry, toolName, call.toolCallId(), effectiveArgs));
            }
            try {
                // Runs on a batch virtual thread that holds a semaphore permit, so a slow non-HITL
                // tool occupies one slot for up to toolTimeoutSeconds; a HITL tool occupies its
                // slot for as long as the handler runs.
                ToolCallResult result = CompletableFuture.supplyAsync(() ->
                                invokeHandler(handler, registry, toolName, call.toolCallId(), effectiveArgs), TOOL_EXECUTOR)
                        .orTimeout(toolTimeoutSeconds, TimeUnit.SECONDS).get();
                return classify(result);
            } catch (ExecutionException e) {
                // orTimeout completes the future exceptionally with a TimeoutException, which get
                // wraps; this branch maps it to TIMEOUT.
                if (e.getCause() instanceof java.util.concurrent.TimeoutException) {
                    log.warn("工具执行超时({}s): tool={}, toolCallId={}", toolTimeoutSeconds, toolName, call.toolCallId());
                    return new Classified(timeoutReceipt(toolName), ExecutionStatus.TIMEOUT);
                }
                log.error("工具执行失败: tool={}, toolCallId={}", toolName, call.toolCallId(), e);
                return new Classified(failureReceipt(toolName, e), ExecutionStatus.FAILED);
            } catch (Exception e) {
                if (e instanceof java.util.concurrent.TimeoutException) {
                    return new Classified(timeoutReceipt(toolName), ExecutionStatus.TIMEOUT);
                }
                log.error("工具执行失败: tool={}, toolCallId={}", toolName, call.toolCallId(), e);
                return new Classified(failureReceipt(toolName, e), ExecutionStatus.FAILED);
            }
        });
    }

    /**
     * 共用执行护栏：gate 链（可 Deny，或 Mutate 后以改写的参数执行）→ invoker
     * → listener 链。execute 与 parallel 路径同构。
     */
    private ToolCallResult guardAndRun(ToolRegistry registry,
                                       ToolRegistry.ToolEntry entry,
                                       String toolName,
                                       String toolCallId,
                                       Map<String, Object> args,
                                       Function<Map<String, Object>, Classified> invoker) {
        // Calls without tags pass an empty immutable map, so listeners never receive null tags.
        return guardAndRun(registry, entry, toolName, toolCallId, args, invoker, Map.of());
    }

    private ToolCallResult guardAndRun(ToolRegistry registry,
                                       ToolRegistry.ToolEntry entry,
                                       String toolName,
                                       String toolCallId,
                                       Map<String, Object> args,
                                       Function<Map<String, Object>, Classified> invoker,
                                       Map<String, Object> tags) {
        // Taken before the gates, so the elapsed time includes gate evaluation as well as
        // execution; for a denied call it covers gate time only.
        long startNanos = System.nanoTime();

        // ① 权限闸门链（工具实际执行之前）
        GatePhase phase = applyGates(registry, entry, toolName, toolCallId, args);
        ToolCallResult result;
        ExecutionStatus status;
        // A non-null reason is the only deny signal; on deny, phase.args is null and the invoker
        // is never called.
        if (phase.deniedReason != null) {
            result = ToolCallResult.failure(phase.deniedReason);
            status = ExecutionStatus.DENIED;
        } else {
            // ② 实际下发
            Classified classified = invoker.apply(phase.args);
            // The invoker maps timeouts and exceptions to a status itself, so this step does not
            // rely on catching handler exceptions.
            result = classified.result;
            status = classified.status;
        }

        // ③ 执行后通知（拒绝时同样发出）
        long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000L;
        // Elapsed time is truncated to whole milliseconds, so 1,999,999 ns reports 1 ms; for a
        // denied call the outcome carries null arguments because GatePhase.deny stores none.
        fireListeners(new ToolExecutionOutcome(toolName, entry.definition(), phase.args,
                toolCallId, registry.getContext(), result, status, elapsedMillis, tags));
        return result;
    }

    /**
     * 权限闸门链：按 order 升序求值。
     * <ul>
     *   <li>任一 {@link GateDecision.Deny}：立即短路返回拒绝</li>
     *   <li>{@link GateDecision.Mutate}（新参数非空）：以改写后的参数继续并传给实际执行</li>
     *   <li>其它判定：参数不变，继续下一个 gate</li>
     * </ul>
     * 任一 gate 抛出异常：按拒绝处理（记日志），未完成判定的调用不予执行。
     */
    private GatePhase applyGates(ToolRegistry registry, ToolRegistry.ToolEntry entry,
                                 String toolName, String toolCallId, Map<String, Object> args) {
        // Fast path when no gates are injected: the caller's map passes through unchanged.
        if (gates.isEmpty()) {
            return GatePhase.pass(args);
        }
        // Each gate sees the arguments as earlier gates left them: if gate A (order 1) mutates and
        // gate B (order 2) follows, B evaluates A's rewritten map.
        Map<String, Object> effective = args;
        for (ToolGate gate : gates) {
            GateDecision decision;
            try {
                // A new ToolInvocation is built for each gate so that it carries the current
                // effective arguments.
                decision = gate.evaluate(new ToolInvocation(toolName, entry.definition(), effective,
                        toolCallId, registry.getContext()));
            } catch (Exception e) {
                // A throwing gate counts as a denial: the tool does not run, the caller gets a
                // generic message, and the exception goes only to the log.
                log.warn("工具 gate 判定异常，本次按拒绝: gate={}, tool={}", gate.getClass().getSimpleName(), toolName, e);
                return GatePhase.deny("工具权限判定异常，调用未执行: " + toolName);
            }
            if (decision instanceof GateDecision.Deny deny) {
                return GatePhase.deny(deny.reason());
            }
            // A Mutate with null newArgs changes nothing, and the current arguments stay in place.
            if (decision instanceof GateDecision.Mutate mutate && mutate.newArgs() != null) {
                effective = mutate.newArgs();
            }
        }
        // If gate A rewrites the map and gate B allows, the handler receives A's map; a Deny from
        // any later gate would discard the rewrite.
        return GatePhase.pass(effective);
    }

    /**
     * 逐个触发监听器。单个监听器异常被隔离（记日志），不影响工具结果本身。
     */
    private void fireListeners(ToolExecutionOutcome outcome) {
        // Listeners run in list order on the thread that ran guardAndRun, so a slow listener
        // delays the return of the result.
        for (ToolExecutionListener listener : listeners) {
            try {
                listener.afterExecution(outcome);
            } catch (Exception e) {
                log.warn("工具执行后监听器异常（不影响结果）: listener={}, tool={}",
                        listener.getClass().getSimpleName(), outcome.toolName(), e);
            }
        }
    }

    /** 把结果分类为执行状态（正常返回只可能是 SUCCESS / FAILED）。 */
    private static Classified classify(ToolCallResult result) {
        // A null result counts as FAILED but stays null inside Classified.
        ExecutionStatus status = result != null && result.isSuccess()
                ? ExecutionStatus.SUCCESS : ExecutionStatus.FAILED;
        return new Classified(result, status);
    }

    /** 执行结果 + 状态。 */
    private record Classified(ToolCallResult result, ExecutionStatus status) {
    }

    /** 闸门链产出：要么放行（携带最终参数），要么拒绝（携带原因）。 */
    private static final class GatePhase {
        /**
         * Final arguments after any mutation; null when denied.
         */
        final Map<String, Object> args;
        /**
         * Non-null only when denied; this field is what guardAndRun tests.
         */
        final String deniedReason;

        private GatePhase(Map<String, Object> args, String deniedReason) {
            this.args = args;
            this.deniedReason = deniedReason;
        }

        static GatePhase pass(Map<String, Object> args) {
            return new GatePhase(args, null);
        }

        static GatePhase deny(String reason) {
            return new GatePhase(null, reason);
        }
    }

    private ToolCallResult invokeHandler(ToolHandler handler, ToolRegistry registry,
                                         String toolName, String toolCallId,
                                         Map<String, Object> args) {
        try {
            // Always calls the context-aware overload with the registry's context; handlers that
            // implement only the two-argument form reach it through the interface default.
            return handler.execute(args, toolCallId, registry.getContext());
        } catch (Exception e) {
            log.error("工具执行异常: tool={}, toolCallId={}", toolName, toolCallId, e);
            return ToolCallResult.failure("工具执行异常: " + e.getMessage());
        }
    }

    private ToolCallResult timeoutReceipt(String toolName) {
        // The message embeds the current limit, for example 600s with the default.
        return ToolCallResult.failure("工具执行超时(" + toolTimeoutSeconds + "s): " + toolName);
    }

    private ToolCallResult failureReceipt(String toolName, Exception e) {
        return ToolCallResult.failure("工具执行失败: " + e.getMessage());
    }
}
