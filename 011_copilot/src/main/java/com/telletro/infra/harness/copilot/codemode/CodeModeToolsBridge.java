/*
 * Exposes a read-only `tools` object to GraalVM guest scripts. Reading any member other than
 * `invoke`, `list` or a language-internal name yields an executable that forwards to `dispatch`.
 * `dispatch` does the work in order: it bumps the shared counter, stops the script hard once
 * `maxToolCalls` is exceeded, applies the whitelist, runs the tool through `ToolExecutor`, records
 * an audit entry, fires the optional callback and returns a `{success, output}` receipt. The
 * counter, the call list guarded by `callsLock`, and `stopReason` are the state the host reads
 * after evaluation.
 */
package com.telletro.infra.harness.copilot.codemode;

import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolExecutor;
import com.telletro.infra.harness.toolkit.ToolRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * 暴露给脚本的工具调用桥梁（白名单 + 代理调用）。
 */
@Slf4j
final class CodeModeToolsBridge implements ProxyObject {

    /**
     * Reserved member name. `rejectReason` refuses it as a tool name, so
     * `tools.invoke.invoke(...)`-style calls cannot recurse.
     */
    static final String MEMBER_INVOKE = "invoke";

    static final String MEMBER_LIST = "list";

    private final ToolRegistry registry;
    private final ToolExecutor executor;
    private final Context context;
    private final CodeModeRequest request;
    /**
     * Immutable whitelist. A null argument gives an empty set, so every call is rejected.
     */
    private final Set<String> callable;
    private final List<CodeModeInnerCall> calls;
    /**
     * `calls` is already a synchronized list, but this explicit lock also makes the copy in
     * `callSnapshot` atomic with respect to `recordCall`.
     */
    private final Object callsLock = new Object();
    /**
     * Counts every dispatch attempt, including whitelist rejections and the one over-limit call
     * that triggers the hard stop.
     */
    private final AtomicInteger counter = new AtomicInteger();

    private final Consumer<CodeModeInnerCall> onCallRecorded;

    /**
     * Written only by `hardStopOnLimit`. Volatile so that `stopReason()` sees it from another
     * thread.
     */
    private volatile CodeModeResult.Termination stopReason;

    CodeModeToolsBridge(ToolRegistry registry, ToolExecutor executor, Context context,
                        CodeModeRequest request, Set<String> callableNames,
                        Consumer<CodeModeInnerCall> onCallRecorded) {
        this.registry = registry;
        this.executor = executor;
        this.context = context;
        this.request = request;
        // `Set.copyOf` throws on null elements, so the caller must not pass null names.
        this.callable = callableNames == null ? Set.of() : Set.copyOf(callableNames);
        this.calls = Collections.synchronizedList(new ArrayList<>());
        this.onCallRecorded = onCallRecorded;
    }

    /** 工具调用审计快照（拷贝，避免并发修改）。 */
    List<CodeModeInnerCall> callSnapshot() {
        synchronized (callsLock) {
            return new ArrayList<>(calls);
        }
    }

    /** 已发起的工具调用次数（含被拒的非法调用与超限调用）。 */
    int callCount() {
        return counter.get();
    }

    /** 桥被触发的终止动因；未触发时为 {@code null}。 */
    CodeModeResult.Termination stopReason() {
        return stopReason;
    }

    /**
     * 宿主语言内部属性名黑名单。
     *
     * <p>若对脚本里任意访问的成员都返回可调用代理，{@code await} 读取 {@code .then} 时
     * {@code tools} 会被当成 Thenable；{@code toString}、{@code constructor} 等探测也不能被当成工具。
     * 故对这些属性一律返回 {@code null}（即"不存在"），其余名字才返回转发到 {@code invoke} 的代理。
     */
    private static final Set<String> LANGUAGE_INTERNALS = Set.of(
            "then", "catch", "finally", "toJSON", "constructor", "prototype", "valueOf", "toString",
            "hasOwnProperty", "isPrototypeOf", "propertyIsEnumerable", "__proto__", "__defineGetter__",
            "__lookupGetter__", "inspect");

    private static boolean isLanguageInternal(String key) {
        return key != null && LANGUAGE_INTERNALS.contains(key);
    }

    /**
     * <b>自动代理</b>：脚本访问 {@code tools.<任意工具名>} 时，无需逐个预注册——
     * 返回的可调用代理在被调用时转发到 {@link #dispatch}（即走 {@code invoke(name,args)}），
     * 于是每次调用都计入 {@code maxToolCalls} 并返回回执。
     * {@code invoke} / {@code list} 按显式成员处理，避免被误当作工具名。
     */
    @Override
    public Object getMember(String key) {
        if (MEMBER_INVOKE.equals(key)) {
            // A non-string or missing first argument becomes a null name, which `dispatch` records
            // and rejects. The second argument is the tool's argument object.
            return (ProxyExecutable) args -> dispatch(
                    args.length > 0 && args[0].isString() ? args[0].asString() : null,
                    args.length > 1 ? args[1] : null);
        }
        if (MEMBER_LIST.equals(key)) {
            // Returns the whitelist as a script array. `Set.copyOf` does not define an iteration
            // order, so the order is unspecified.
            return (ProxyExecutable) args -> ProxyArray.fromArray(callable.toArray());
        }
        // 语言/宿主内部属性（then/toString 等）一律返回 null："不存在"——
        // 引擎就按普通值处理、不把 tools 当可 await 的 Thenable。
        if (isLanguageInternal(key)) {
            return null;
        }
        // 其余任意名字即视为工具调用：转发到 dispatch，天然计入 maxToolCalls
        return (ProxyExecutable) args -> dispatch(key, args.length > 0 ? args[0] : null);
    }

    @Override
    public Object getMemberKeys() {
        // Enumeration advertises only whitelisted names plus the two bridge members. `hasMember`
        // still accepts any non-blank name.
        List<String> keys = new ArrayList<>(callable);
        keys.add(MEMBER_INVOKE);
        keys.add(MEMBER_LIST);
        return ProxyArray.fromArray(keys.toArray());
    }

    @Override
    public boolean hasMember(String key) {
        // 宿主内部属性返回 false（≡ 成员不存在），与 getMember 返回 null 保持一致。
        if (isLanguageInternal(key)) {
            return false;
        }
        // 自动代理约定：除语言内部属性外非空名字一律返回 true，未知工具名在调用时再由 rejectReason 拒绝。
        return key != null && !key.isBlank();
    }

    @Override
    public void putMember(String key, Value value) {
        throw new UnsupportedOperationException("tools 是只读的：脚本不能向沙箱注入新工具。");
    }

    /** 单次工具调用：计数→校验→执行→记审计→回执。返回脚本侧可读回执。 */
    private Object dispatch(String toolName, Value rawArgs) {
        // The count is incremented before the limit check. With `maxToolCalls` 3, the fourth call
        // gets seq 4 > 3 and stops the script, leaving the counter at 4.
        int seq = counter.incrementAndGet();
        if (seq > request.maxToolCalls()) {
            return hardStopOnLimit(seq);
        }
        // Rejections still consume a seq and count toward the limit, but do not reach the
        // executor.
        String rejection = rejectReason(toolName);
        if (rejection != null) {
            recordCall(seq, toolName == null || toolName.isBlank() ? "(未指定工具名)" : toolName,
                    Map.of(), false, rejection, 0L);
            return receipt(false, rejection);
        }
        Map<String, Object> args = CodeModeValueConverter.toMap(rawArgs);
        // The inner id is the outer call id plus the sequence number, e.g. "abc" and seq 2 give
        // "abc-2".
        String innerCallId = request.codeModeCallId() + "-" + seq;
        long startNanos = System.nanoTime();
        ToolCallResult result;
        try {
            // Any exception from the executor is turned into a failed result. The script then
            // receives a failure receipt instead of a thrown error.
            result = executor.executeInnerCodeModeTool(registry, toolName, args, innerCallId, request.codeModeCallId());
        } catch (Exception e) {
            log.warn("[CodeMode] 内部工具调用异常: tool={}, seq={}", toolName, seq, e);
            result = ToolCallResult.failure("工具执行失败: " + e.getMessage());
        }
        // Elapsed time covers only tool execution and is truncated to whole milliseconds.
        long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000L;
        // A null result yields empty output and `success` false.
        String output = result == null || result.getOutput() == null ? "" : result.getOutput();
        boolean success = result != null && result.isSuccess();
        recordCall(seq, toolName, args, success, output, elapsedMillis);
        return receipt(success, output);
    }

    /** 白名单校验：工具名为空、为 invoke/list 自身或不在可调用集合时返回拒绝原因；通过时返回 null。 */
    private String rejectReason(String toolName) {
        if (toolName == null || toolName.isBlank()) {
            return "tools." + MEMBER_INVOKE + " 需要工具名作为第一个参数（字符串）。";
        }
        if (MEMBER_INVOKE.equals(toolName) || MEMBER_LIST.equals(toolName)) {
            return "tools." + toolName + " 是调用桥梁自身，不是工具名。";
        }
        if (!callable.contains(toolName)) {
            return "tools." + toolName + " 当前不可调用（工具不存在、尚未加载，或由主循环特殊处理）。"
                    + "可用 tools.list() 查看当前可调用工具。";
        }
        return null;
    }

    /**
     * `LinkedHashMap` keeps `success` before `output` when the script enumerates the receipt.
     */
    private static Object receipt(boolean success, String output) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", success);
        body.put("output", output);
        return ProxyObject.fromMap(body);
    }

    /**
     * 已达工具调用上限的<b>硬失败</b>。
     *
     * <p>若仍返回回执，可被脚本 {@code try/catch} 吞掉。故改为：置位 {@link #stopReason}，
     * 取消求值上下文，并抛出携带该动因的异常。
     */
    private Object hardStopOnLimit(int seq) {
        // Set before cancelling, so the host sees the cause even if closing the context fails.
        this.stopReason = CodeModeResult.Termination.TOOL_CALL_LIMIT;
        // 取消求值，使异常无法被 try/catch 吞掉
        try {
            // `close(true)` cancels the running evaluation, so script `try`/`catch` cannot
            // continue past the limit.
            context.close(true);
        } catch (Exception e) {
            // 取消失败时仅记日志，仍抛出异常
            log.warn("[CodeMode] 超限时取消上下文失败，退化为抛出异常: seq={}", seq, e);
        }
        throw new IllegalStateException("CodeMode 脚本内部工具调用次数已达上限 "
                + request.maxToolCalls() + " 次（第 " + seq + " 次被拒绝），脚本已终止。");
    }

    private void recordCall(int seq, String toolName, Map<String, Object> args,
                            boolean success, String output, long elapsedMillis) {
        // Only a digest of the output is stored, not the full text.
        CodeModeInnerCall call = new CodeModeInnerCall(seq, toolName, args, success,
                CodeModeInnerCall.digest(output), elapsedMillis);
        synchronized (callsLock) {
            calls.add(call);
        }
        // Notification happens after the lock is released, so a slow callback does not block
        // snapshots or other recordings.
        notifyCallRecorded(call);
    }

    /** 单次内部工具调用入账后的可选通知（供上层实时播报进度）。 */
    private void notifyCallRecorded(CodeModeInnerCall call) {
        if (onCallRecorded == null) {
            return;
        }
        try {
            onCallRecorded.accept(call);
        } catch (Exception e) {
            // 进度通知失败不打断脚本执行与台账入账
            log.warn("[CodeMode] 内部调用进度回调失败，台账与脚本执行均不受影响: seq={}, tool={}",
                    call.seq(), call.toolName(), e);
        }
    }
}
