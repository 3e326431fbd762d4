/*
 * Runs one JavaScript script per call inside a freshly built GraalJS context whose only opening to
 * the host is the injected tools bridge, and turns every outcome into a structured CodeModeResult.
 * The caller thread builds the context, binds the bridge as tools, submits runScript to a daemon
 * worker pool and then blocks in await for the request's time limit. The worker evaluates the
 * script wrapped as an async function, pumps the returned promise until it settles or its own
 * deadline passes, and maps the value or error to a RunOutcome. await adds the bridge's call
 * snapshot and the elapsed time. On timeout it force-closes the context and waits only a bounded
 * grace period, and execute's finally block closes the context on every path.
 */
package com.telletro.infra.harness.copilot.codemode;

import com.telletro.infra.harness.toolkit.ToolExecutor;
import com.telletro.infra.harness.toolkit.ToolRegistry;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.EnvironmentAccess;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.SourceSection;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.springframework.stereotype.Component;

/**
 * CodeMode Sandbox 执行服务（GraalJS 沙箱，最小暴露面 + 时限约束 + 强制终止）。
 *
 * <h3>沙箱安全模型</h3>
 * 沙箱按“<b>零权限默认 + 显式最小授权</b>”构建，唯一允许跨越沙箱边界的能力是注入的 {@code tools} 代理：
 * <ul>
 *   <li>{@code allowHostAccess(EXPLICIT)}：默认拒绝反射拿主机对象，唯一显式开放的主机成员是注入的 {@code tools}；</li>
 *   <li>{@code allowHostClassLookup(name -> false)}：脚本内 {@code Java.type(...)} 一律不可用；</li>
 *   <li>{@code allowIO(false)}、{@code allowCreateThread(false)}、{@code allowCreateProcess(false)}、
 *       {@code allowNativeAccess(false)}：无文件 I/O、无建线程/建进程、无本地访问；</li>
 *   <li>{@code allowEnvironmentAccess(NONE)}、{@code allowPolyglotAccess(NONE)}：环境变量不可见，
 *       不得跨语言；</li>
 *   <li>{@code engine.WarnInterpreterOnly=false}：仅解释执行时不输出警告。</li>
 * </ul>
 *
 * <h3>时限与强制终止</h3>
 * 本服务把脚本执行放进独立 worker 线程，由调用线程以 {@link java.util.concurrent.Future#get(long, TimeUnit)} 在
 * {@code timeoutSeconds} 时限内等待；超时即判 {@link CodeModeResult.Termination#TIMEOUT}（若桥接层因调用次数打满而
 * 停止则判 TOOL_CALL_LIMIT）：先 {@code future.cancel(true)} 打断 worker，再提交到 worker 线程池执行
 * {@code context.close(true)} 强行终止脚本，随后有界等待一个很短的收尾宽限期（{@link #CANCEL_JOIN_MILLIS}）
 * 后返回台账快照，不无界等待 worker 收手。
 *
 * <h3>脚本返回值与 promise 结算</h3>
 * 脚本包装成 {@code (async function() { <script> })()}，以便脚本里可以 {@code await} tools 调用。
 * 返回的 promise 在本服务内<b>同步结算</b>为确定结果：用 {@code thenable.then(onResolve, onReject)} 接回调，
 * 再用 {@code context.eval("js","0")} 推动微任务直到结算或撞上时限。
 *
 * <p>一次脚本一次运行：每次 {@link #execute} 新建 Context、跑完即关，前后两次之间不共享状态。</p>
 *
 * @see CodeModeToolsBridge 台账与工具调用桥
 * @see CodeModeResult 结构化执行结果
 */
@Slf4j
@Component
public class CodeModeSandboxService {

    /** codemode 工具名。 */
    public static final String TOOL_NAME = "codemode";

    /** 超时后等待 worker 收手的最大宽限期（毫秒）。
     *  <p>
     *  超时后若 worker 正阻塞在不响应 cancel 的宿主工具调用里，主线程只在此有界等待，随后按当前台账快照返回。
     *  </p> */
    private static final long CANCEL_JOIN_MILLIS = 5_000L;

    /** 自旋推动 promise 微任务时两次 eval 之间的短停顿（毫秒），免忙等烧 CPU。 */
    private static final long PUMP_SLEEP_MILLIS = 2L;

    /** 返回值文本上限。 */
    private static final int MAX_OUTPUT_CHARS = 20_000;

    /** 错误文本上限。 */
    private static final int MAX_ERROR_CHARS = 2_000;

    /** worker 线程命名计数器。 */
    private static final AtomicInteger THREAD_INDEX = new AtomicInteger();

    /** 把脚本返回值安全转成字符串：字符串原样；undefined/null 给空串；其它走 JSON 化（失败退回 toString）。 */
    private static final String NORMALIZE_SCRIPT = """
            ((value) => {
                if (typeof value === 'string') return value;
                if (value === undefined || value === null) return '';
                try { return JSON.stringify(value); } catch (e) { return String(value); }
            })
            """;

    /** 把脚本异常规整成可读文本：优先 stack，其次 message，再退回 JSON / toString。 */
    private static final String DESCRIBE_ERROR_SCRIPT = """
            ((error) => {
                if (typeof error === 'string') return error;
                if (error && error.stack) return String(error.stack);
                if (error && error.message) return String(error.message);
                try { return JSON.stringify(error); } catch (e) { return String(error); }
            })
            """;

    /** 脚本执行 worker：独立线程，主线程可 cancel；守护线程免拖住 JVM 退出。 */
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        // Each thread gets the next counter value, so threads are named codemode-script-1,
        // codemode-script-2 and so on; daemon status keeps a stuck script thread from holding the
        // JVM open.
        Thread thread = new Thread(runnable, "codemode-script-" + THREAD_INDEX.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * 在沙箱中执行一次 codemode 脚本。
     *
     * @param registry     当前会话的工具注册表
     * @param executor     真实工具执行器
     * @param request      codemode 入参（script/timeoutSeconds/maxToolCalls 等）
     * @param callableNames 允许被脚本调用的内部工具名
     * @return 结构化执行结果（输出或错误信息 + 内部工具调用清单 + 终止原因）
     */
    public CodeModeResult execute(ToolRegistry registry,
                                  ToolExecutor executor,
                                  CodeModeRequest request,
                                  Set<String> callableNames) {
        // Delegates with a null listener, so the bridge runs without an inner-call callback.
        return execute(registry, executor, request, callableNames, null);
    }

    /**
     * 与上一重载等价，额外传入内部工具调用监听器（{@code onInnerCall}），交给 {@link CodeModeToolsBridge}；
     * 传 null 即无监听。
     */
    public CodeModeResult execute(ToolRegistry registry,
                                  ToolExecutor executor,
                                  CodeModeRequest request,
                                  Set<String> callableNames,
                                  Consumer<CodeModeInnerCall> onInnerCall) {
        // The start time is taken before validation, so even the early error returns report an
        // elapsed time.
        long startNanos = System.nanoTime();
        // A blank script is rejected before any context or bridge exists, which is why the call
        // list here is an empty List.of().
        if (request.scriptBlank()) {
            return CodeModeResult.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                    "codemode 需要非空的 script 参数（脚本内容就是 JS 源码本身）。",
                    List.of(), elapsedMillis(startNanos));
        }

        Context context;
        try {
            // If context construction fails there is nothing to close, so this returns directly
            // instead of entering the try/finally below.
            context = newContext();
        } catch (Exception e) {
            log.error("[CodeMode] 沙箱初始化失败", e);
            return CodeModeResult.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                    "沙箱初始化失败: " + rootMessage(e), List.of(), elapsedMillis(startNanos));
        }

        // bridge 持有内部工具调用台账，以 tools 成员注入脚本
        CodeModeToolsBridge bridge = new CodeModeToolsBridge(registry, executor, context, request, callableNames, onInnerCall);
        Future<RunOutcome> future = null;
        try {
            // tools must be bound before the worker starts, because the script can use it from its
            // first statement; a binding failure falls into the generic catch, and the finally
            // still closes the context.
            context.getBindings("js").putMember("tools", bridge);
            // From here on the context is driven by the worker thread, while this thread only
            // waits on the future and, on timeout, closes the context.
            future = workers.submit(() -> runScript(context, bridge, request));
            // The finally block runs after await returns, even when a timed-out worker may still
            // be inside a tool call; close(true) then cancels whatever guest code is still
            // running.
            return await(future, context, bridge, request, startNanos);
        } catch (RejectedExecutionException e) {
            // 线程池被提前关闭（shutdown）时无法提交脚本，返回沙箱错误
            log.warn("[CodeMode] 沙箱线程池不可用，脚本未执行", e);
            // Reached once shutdown has stopped the pool; the script never ran, so the snapshot
            // normally holds no calls.
            return CodeModeResult.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                    "沙箱暂不可用（线程池已关闭），请改用普通工具调用。",
                    bridge.callSnapshot(), elapsedMillis(startNanos));
        } catch (Exception e) {
            log.error("[CodeMode] 脚本执行框架异常", e);
            return CodeModeResult.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                    "沙箱执行框架异常: " + rootMessage(e), bridge.callSnapshot(), elapsedMillis(startNanos));
        } finally {
            // On the timeout path cancelContext has already scheduled a close, so this can be a
            // second close; closeQuietly logs any exception at debug and swallows it, so the
            // returned result is unaffected.
            closeQuietly(context);
        }
    }

    /**
     * 构建 GraalJS 沙箱 Context（最小暴露面，见类注释安全模型）。
     * <p>
     * 默认全拒，只向脚本开放注入的 {@code tools} 通道。
     * </p>
     */
    private Context newContext() {
        // No shared Engine is passed, so each context gets its own engine and nothing carries over
        // between executions.
        return Context.newBuilder("js")
                .allowHostAccess(HostAccess.EXPLICIT)
                // 拒绝 Java.type(...) 反射逃逸到任意宿主类
                .allowHostClassLookup(className -> false)
                .allowCreateThread(false)
                .allowCreateProcess(false)
                .allowNativeAccess(false)
                .allowIO(false)
                .allowEnvironmentAccess(EnvironmentAccess.NONE)
                .allowPolyglotAccess(PolyglotAccess.NONE)
                // 仅解释执行时不输出警告
                .option("engine.WarnInterpreterOnly", "false")
                .build();
    }

    /** 在 worker 线程内同步跑完脚本并结算 promise，把各类异常也归为结构化结果。 */
    private RunOutcome runScript(Context context, CodeModeToolsBridge bridge, CodeModeRequest request) {
        // promise 结算的截止时刻与等待时限一致
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(request.timeoutSeconds());

        // The deadline above starts when the worker starts, slightly after the caller's own wait
        // began, so with equal limits await usually times out first.
        Value raw;
        try {
            // Evaluating the wrapped source runs the script's synchronous part up to its first
            // await and returns the async function's promise; parse failures surface here as
            // PolyglotException.
            raw = context.eval("js", wrap(request.script()));
        } catch (PolyglotException e) {
            return classify(e, bridge, request);
        } catch (Exception e) {
            // 非 PolyglotException 的异常不归因于脚本，按沙箱错误处理
            log.error("[CodeMode] 脚本 eval 失败（非脚本原因）", e);
            return RunOutcome.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                    "沙箱执行失败: " + rootMessage(e));
        }

        PromiseOutcome promise;
        try {
            promise = settlePromise(context, raw, deadlineNanos);
        } catch (PolyglotException e) {
            return classify(e, bridge, request);
        } catch (InterruptedException e) {
            // The interrupt usually comes from future.cancel(true) hitting the pump sleep; the
            // flag is restored before returning CANCELLED.
            Thread.currentThread().interrupt();
            return RunOutcome.of(CodeModeResult.Termination.CANCELLED, null, "脚本执行被中断。");
        } catch (Exception e) {
            log.error("[CodeMode] promise 驱动失败（非脚本原因）", e);
            return RunOutcome.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                    "沙箱执行失败: " + rootMessage(e));
        }

        // An unsettled promise means the pump reached its deadline; unlike classify, this path
        // does not consult the bridge's stop reason and always reports TIMEOUT.
        if (promise.unsettled()) {
            return RunOutcome.of(CodeModeResult.Termination.TIMEOUT, null, timeoutMessage(request, bridge));
        }
        // A rejected promise becomes RUNTIME_ERROR, and describe turns the rejection reason into
        // text.
        if (promise.failed()) {
            String detail = describe(context, promise.value());
            return RunOutcome.of(CodeModeResult.Termination.RUNTIME_ERROR, null,
                    "脚本抛出未捕获的异常: " + detail);
        }
        String output = stringify(context, promise.value());
        // A blank result still counts as COMPLETED, but the hint goes in the output field: a
        // script without return resolves to undefined, stringify gives "", and the caller sees the
        // hint instead.
        if (output.isBlank()) {
            return RunOutcome.of(CodeModeResult.Termination.COMPLETED,
                    "(脚本执行完成但没有 return 任何值。CodeMode 只能通过 return 输出结果。)", null);
        }
        return RunOutcome.of(CodeModeResult.Termination.COMPLETED, output, null);
    }

    /**
     * 把脚本包成 async IIFE（返回 promise），以便脚本里可以 {@code await}。
     */
    private static String wrap(String script) {
        // The newline before the closing brace keeps a trailing // comment in the script from
        // swallowing the wrapper's brace; the prefix has no newline, so line N of the wrapped
        // source is line N of the script.
        return "(async function __codeModeScript__() { " + script + "\n})()";
    }

    /**
     * 把脚本的结果结算为确定结果（同步驱动 promise）。
     * <p>
     * 非 thenable 直接返回；thenable 用 {@code then(onResolve, onReject)} 注册回调，再自旋 {@code eval("js","0")}
     * 推动微任务直到结算或到达 {@code deadlineNanos}。超时未结算返 {@code unsettled}，由上层判 TIMEOUT。
     * </p>
     *
     * @param deadlineNanos 截止时刻（{@link System#nanoTime()} 单调量），自旋推进不得越过它
     * @return 结算结果（含 resolve 值或 reject 原因）；超时未结算 {@code unsettled=true}
     */
    private PromiseOutcome settlePromise(Context context, Value result, long deadlineNanos) throws InterruptedException {
        // A null result is treated as already resolved with no value, which stringify later turns
        // into "".
        if (result == null) {
            return new PromiseOutcome(null, false, false);
        }
        // 按 thenable（含 then 成员）处理：有 then 走结算，无 then 当已结算的普通值
        if (!isThenable(result)) {
            return new PromiseOutcome(result, false, false);
        }

        AtomicBoolean settled = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        AtomicReference<Value> outcome = new AtomicReference<>();

        // The atomic holders let these callbacks write state that the pump loop below reads; the
        // first argument is the resolve value or the rejection reason, or null if none was passed.
        ProxyExecutable onResolve = args -> {
            outcome.set(args.length > 0 ? args[0] : null);
            settled.set(true);
            return null;
        };
        ProxyExecutable onReject = args -> {
            outcome.set(args.length > 0 ? args[0] : null);
            failed.set(true);
            settled.set(true);
            return null;
        };
        // Registering the callbacks does not run them; they fire only when pending promise jobs
        // are processed during a later guest evaluation.
        result.invokeMember("then", onResolve, onReject);

        // Each eval of "0" is a trivial guest evaluation that lets pending promise jobs run;
        // between checks the loop sleeps PUMP_SLEEP_MILLIS (2 ms). The deadline is checked only
        // between evals, so a long-running job is stopped by await closing the context, not by
        // this loop.
        while (!settled.get() && System.nanoTime() < deadlineNanos) {
            context.eval("js", "0");
            if (!settled.get()) {
                TimeUnit.MILLISECONDS.sleep(PUMP_SLEEP_MILLIS);
            }
        }
        if (!settled.get()) {
            return new PromiseOutcome(null, false, true);
        }
        // failed separates a rejection from a resolution; a rejection without a reason reaches
        // describe as null and yields its placeholder text.
        return new PromiseOutcome(outcome.get(), failed.get(), false);
    }

    /** 判断一个 Value 是否 thenable（具备 then 成员）。 */
    private static boolean isThenable(Value value) {
        try {
            // The hasMembers check comes first because primitives have no members; any exception,
            // such as one from a closed context, counts as not thenable.
            return value.hasMembers() && value.hasMember("then");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 等待 worker 结果；超时则取消并终止脚本，若桥接层的停止原因为调用次数打满则判 TOOL_CALL_LIMIT，否则 TIMEOUT。
     * <p>
     * 超时收尾只有界等待一个很短的宽限期（{@link #CANCEL_JOIN_MILLIS}），随后按当前台账快照返回。
     * </p>
     */
    private CodeModeResult await(Future<RunOutcome> future,
                                 Context context,
                                 CodeModeToolsBridge bridge,
                                 CodeModeRequest request,
                                 long startNanos) {
        try {
            // Blocks up to timeoutSeconds, so with a limit of 10 the caller gives up after 10 s
            // even if the worker is still pumping.
            RunOutcome outcome = future.get(request.timeoutSeconds(), TimeUnit.SECONDS);
            return CodeModeResult.of(outcome.termination(), outcome.output(), outcome.errorMessage(),
                    bridge.callSnapshot(), elapsedMillis(startNanos));
        } catch (TimeoutException e) {
            // cancel 打断 worker，再关闭 Context 终止脚本；只有界等待 worker 收手
            future.cancel(true);
            cancelContext(context);
            joinQuietly(future);
            // The stop reason is read after the join, so a bridge that stopped the script for
            // hitting its call limit is reported as TOOL_CALL_LIMIT rather than TIMEOUT.
            CodeModeResult.Termination termination = (bridge.stopReason() == CodeModeResult.Termination.TOOL_CALL_LIMIT)
                    ? CodeModeResult.Termination.TOOL_CALL_LIMIT : CodeModeResult.Termination.TIMEOUT;
            String message = (termination == CodeModeResult.Termination.TOOL_CALL_LIMIT)
                    ? toolCallLimitMessage(request, bridge) : timeoutMessage(request, bridge);
            return CodeModeResult.of(termination, null, message, bridge.callSnapshot(), elapsedMillis(startNanos));
        } catch (CancellationException e) {
            // Raised when the future was cancelled before it produced a result.
            return CodeModeResult.of(CodeModeResult.Termination.CANCELLED, null, "脚本执行被取消。",
                    bridge.callSnapshot(), elapsedMillis(startNanos));
        } catch (InterruptedException e) {
            // When the waiting caller is interrupted, its flag is restored and the worker and
            // context are stopped, but there is no grace wait before returning.
            Thread.currentThread().interrupt();
            future.cancel(true);
            cancelContext(context);
            return CodeModeResult.of(CodeModeResult.Termination.CANCELLED, null, "等待脚本执行时被中断。",
                    bridge.callSnapshot(), elapsedMillis(startNanos));
        } catch (ExecutionException e) {
            // worker 抛出了 runScript 未兜住的异常
            Throwable cause = e.getCause() == null ? e : e.getCause();
            log.error("[CodeMode] 脚本执行线程抛出未兜住的异常", cause);
            return CodeModeResult.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                    "沙箱执行异常: " + rootMessage(cause), bridge.callSnapshot(), elapsedMillis(startNanos));
        }
    }

    /**
     * Hands the forced close to a pool thread; if the pool rejects the task after shutdown, the
     * close runs on the calling thread instead.
     */
    private void cancelContext(Context context) {
        try {
            workers.execute(() -> closeQuietly(context));
        } catch (Exception e) {
            // worker 池被 shutdown 后提交会被拒，改为在当前线程关闭
            log.warn("[CodeMode] 取消任务提交失败，改为就地关闭上下文", e);
            closeQuietly(context);
        }
    }

    private static void closeQuietly(Context context) {
        try {
            if (context != null) {
                // close(true) cancels any guest code still running, which makes the worker's
                // pending eval fail with a cancelled PolyglotException that classify handles.
                context.close(true);
            }
        } catch (Exception ignored) {
            log.debug("[CodeMode] 关闭上下文时异常（已忽略）", ignored);
        }
    }

    /** 超时后给 worker 一段有界收尾宽限期（{@link #CANCEL_JOIN_MILLIS}），不无界卡住主线程。 */
    private void joinQuietly(Future<RunOutcome> future) {
        try {
            // The worker's result is discarded; its only purpose is to give the worker up to
            // CANCEL_JOIN_MILLIS (5000 ms) to exit before the snapshot is taken.
            future.get(CANCEL_JOIN_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            // worker 超过宽限期仍未收手，主线程照样返回台账
            log.warn("[CodeMode] 取消后 {}ms 内 worker 未收手（多半卡在宿主工具调用里），台账按当前快照返回", CANCEL_JOIN_MILLIS);
        } catch (Exception ignored) {
            // worker 的终态异常忽略，结果已由调用方按超时组装
        }
    }

    /**
     * Checks run in a fixed order: cancellation from a forced close comes first, then syntax,
     * host-side and guest errors, with SANDBOX_ERROR as the fallback.
     */
    private RunOutcome classify(PolyglotException e, CodeModeToolsBridge bridge, CodeModeRequest request) {
        // A cancelled exception comes from a context closed with cancel, either after a timeout or
        // because the bridge stopped the script at its call limit.
        if (e.isCancelled()) {
            // 先判停止原因：调用次数打满导致的取消不能误报成超时
            if (bridge.stopReason() == CodeModeResult.Termination.TOOL_CALL_LIMIT) {
                return RunOutcome.of(CodeModeResult.Termination.TOOL_CALL_LIMIT, null, toolCallLimitMessage(request, bridge));
            }
            return RunOutcome.of(CodeModeResult.Termination.TIMEOUT, null, timeoutMessage(request, bridge));
        }
        // The wrapped source is parsed before any of it runs, so no script line or tool call has
        // run when this branch is taken.
        if (e.isSyntaxError()) {
            return RunOutcome.of(CodeModeResult.Termination.SYNTAX_ERROR, null,
                    "脚本语法错误，未执行任何一行: " + truncate(e.getMessage()) + locationSuffix(e));
        }
        // A host exception is one thrown by Java code the script called, that is, code reached
        // through the tools bridge, so it is reported as SANDBOX_ERROR rather than as a script
        // error.
        if (e.isHostException()) {
            // 宿主侧抛出（工具/桥接崩溃）—— 不是脚本错，归沙箱错误
            Throwable host = e.getCause();
            log.error("[CodeMode] 脚本执行期间宿主侧抛异常", host == null ? e : host);
            return RunOutcome.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                    "工具或沙箱侧异常: " + truncate(rootMessage(host == null ? e : host)));
        }
        if (e.isGuestException()) {
            return RunOutcome.of(CodeModeResult.Termination.RUNTIME_ERROR, null,
                    "脚本抛出未捕获的异常: " + truncate(e.getMessage()) + locationSuffix(e));
        }
        return RunOutcome.of(CodeModeResult.Termination.SANDBOX_ERROR, null,
                "沙箱异常: " + truncate(e.getMessage()));
    }

    /**
     * The call count tells the model how far the script got before it was stopped.
     */
    private static String timeoutMessage(CodeModeRequest request, CodeModeToolsBridge bridge) {
        return "脚本执行超时（上限 " + request.timeoutSeconds() + " 秒），已强制终止。"
                + "内部工具已调用 " + bridge.callCount() + " 次。"
                + "建议把脚本拆短，或减少单次脚本里的工具调用。";
    }

    /**
     * Shows both the configured limit and the number of calls the bridge actually recorded.
     */
    private static String toolCallLimitMessage(CodeModeRequest request, CodeModeToolsBridge bridge) {
        return "脚本内部工具调用次数已达上限 " + request.maxToolCalls() + " 次"
                + "（实际发起 " + bridge.callCount() + " 次），脚本已终止。"
                + "请减少调用次数或拆成多次 codemode。";
    }

    /**
     * Every non-empty path goes through truncate with MAX_OUTPUT_CHARS, so output is stripped and capped at
     * MAX_OUTPUT_CHARS.
     */
    private String stringify(Context context, Value value) {
        if (value == null || value.isNull()) {
            return "";
        }
        if (value.isString()) {
            return truncate(value.asString(), MAX_OUTPUT_CHARS);
        }
        try {
            // NORMALIZE_SCRIPT is compiled into a function on each call and applied to the value,
            // so an object {a:1} comes back as the string {"a":1}.
            Value normalized = context.eval("js", NORMALIZE_SCRIPT).execute(value);
            if (normalized == null || normalized.isNull()) {
                return "";
            }
            return normalized.isString() ? truncate(normalized.asString(), MAX_OUTPUT_CHARS) : truncate(normalized.toString(), MAX_OUTPUT_CHARS);
        } catch (Exception e) {
            log.warn("[CodeMode] 返回值归一失败，退化为字符串形态: {}", e.getMessage());
            // If normalization fails, for example because the context is being closed, the
            // host-side toString of the value is used instead.
            return truncate(value.toString(), MAX_OUTPUT_CHARS);
        }
    }

    private String describe(Context context, Value error) {
        if (error == null) {
            return "（无异常信息）";
        }
        try {
            // The guest helper prefers the stack, then the message, then JSON or String; a
            // non-string result or a failure falls through to the host-side toString below.
            Value described = context.eval("js", DESCRIBE_ERROR_SCRIPT).execute(error);
            if (described != null && described.isString()) {
                return truncate(described.asString());
            }
        } catch (Exception e) {
            log.debug("[CodeMode] 异常描述归一失败: {}", e.getMessage());
        }
        return truncate(error.toString());
    }

    private static String locationSuffix(PolyglotException e) {
        // 读取源码位置时的任何异常都兜底为空后缀，以免覆盖已判定的终止态
        try {
            SourceSection section = e.getSourceLocation();
            if (section == null || !section.isAvailable() || !section.hasLines() || section.getStartLine() <= 0) {
                return "";
            }
            int line = section.getStartLine();
            String column = section.hasColumns() ? " 第 " + section.getStartColumn() + " 列" : "";
            return "（脚本第 " + line + " 行" + column + "）";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Null becomes ""; text is stripped first and then cut to MAX_ERROR_CHARS, so a 2500-character
     * message keeps its first 2000 characters plus the truncation marker.
     */
    private static String truncate(String text) {
        return truncate(text, MAX_ERROR_CHARS);
    }

    /** 按给定上限截断：null 变 ""，先去首尾空白再截断。 */
    private static String truncate(String text, int limit) {
        if (text == null) {
            return "";
        }
        String trimmed = text.strip();
        if (trimmed.length() <= limit) {
            return trimmed;
        }
        return trimmed.substring(0, limit) + "…（已截断）";
    }

    /**
     * Walks down the cause chain until it finds a non-blank message; a wrapper with a null message
     * around a cause whose message is "x" yields "x", and a chain with no messages yields the last
     * class's simple name.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable cursor = throwable;
        String message = cursor.getMessage();
        while ((message == null || message.isBlank()) && cursor.getCause() != null) {
            cursor = cursor.getCause();
            message = cursor.getMessage();
        }
        return (message == null || message.isBlank()) ? cursor.getClass().getSimpleName() : message.strip();
    }

    private static long elapsedMillis(long startNanos) {
        // Integer division truncates, so 1.9 ms reports as 1.
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running workers and makes later submissions fail, which execute
        // reports through its RejectedExecutionException branch.
        workers.shutdownNow();
    }

    /** 脚本执行内部结果，由 await 组装为对外 {@link CodeModeResult}。 */
    private record RunOutcome(CodeModeResult.Termination termination, String output, String errorMessage) {
        static RunOutcome of(CodeModeResult.Termination termination, String output, String errorMessage) {
            return new RunOutcome(termination, output, errorMessage);
        }
    }

    /** promise 结算结果；{@code value} 是 resolve 值或 reject 原因，{@code unsettled} 表示超时仍未结算。 */
    private record PromiseOutcome(Value value, boolean failed, boolean unsettled) {
    }
}
