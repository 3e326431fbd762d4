/*
 * Tracks in-flight tasks by id with the thread that registered them, and drives a forward-only
 * RUNNING, SHUTTING_DOWN, TERMINATED state when the container stops. Callers must call
 * registerTask on the thread that runs the task and unregisterTask when it ends. Once shutdown
 * begins, new registrations are refused. Shutdown polls until the task map drains or the wait
 * window passes. It then interrupts the threads still alive and gives them a short grace window.
 * Each remaining id is handed to the session registry, tagged with this node's id from
 * CopilotNodeLease when the lease is usable.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.config.CopilotRoundProperties;
import com.telletro.infra.harness.copilot.stream.CopilotStreamSessionRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * 优雅关闭管理器（{@link SmartLifecycle}）。
 * <p>
 * 本类负责：
 * <ol>
 *   <li>跟踪所有在跑任务（{@link #registerTask(String)} / {@link #unregisterTask(String)}）；</li>
 *   <li>把本地任务线程的 {@link Thread} 引用一并登记，在等待窗口超时仍未完成时以 {@code interrupt}
 *       主动打断；</li>
 *   <li>在 {@link #stop()} 中优雅等待（缺省 {@link CopilotRoundProperties#getActiveTaskWaitSeconds()}），
 *       超时后同步冲刷残留任务的当前轮次。</li>
 * </ol>
 * <p>
 * <b>冲刷路径</b>：本机残留先交给 {@link CopilotStreamSessionRegistry#flushInterrupted}；
 * 未能处理时再经 {@link CopilotStreamSessionRegistry#markInterruptedInDb} 落库标记为中断。
 * <p>
 * <b>wiring</b>：依赖均为 {@code @Autowired(required = false)}。{@code sessionRegistry} 未注入时只记录错误、
 * 不做冲刷；{@code nodeLease} 不可用时落库不标注本节点 id；{@code props} 未注入时等待窗口取 30 秒。
 * <p>
 * Phase 选得早（{@link Integer#MIN_VALUE} + 4096），使本组件在默认 phase 的生命周期组件之后停止。
 */
@Slf4j
@Component
public class CopilotGracefulShutdownManager implements SmartLifecycle {

    /** 极小值 + 一些余量 */
    public static final int PHASE = Integer.MIN_VALUE + 4096;

    /** 中断本地线程后给它们留的响应窗口 */
    private static final long CANCEL_GRACE_MS = 5000L;

    /**
     * Values only move forward. RUNNING is the only state in which registerTask accepts work.
     */
    public enum ShutdownState {
        RUNNING,
        SHUTTING_DOWN,
        TERMINATED
    }

    private final AtomicReference<ShutdownState> state = new AtomicReference<>(ShutdownState.RUNNING);
    /**
     * Keyed by task id. Registering the same id again replaces the earlier entry, thread included.
     * Unregistering an unknown id does nothing.
     */
    private final ConcurrentHashMap<String, TaskInfo> activeTasks = new ConcurrentHashMap<>();
    /**
     * Kept apart from state: it only answers isRunning for the container and does not gate task
     * registration.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    @Autowired(required = false)
    private CopilotStreamSessionRegistry sessionRegistry;

    @Autowired(required = false)
    private CopilotNodeLease nodeLease;

    @Autowired(required = false)
    private CopilotRoundProperties props;

    public ShutdownState getState() {
        return state.get();
    }

    public boolean isAcceptingTasks() {
        return state.get() == ShutdownState.RUNNING;
    }

    /**
     * 注册任务。关闭过程中拒绝新任务（抛出 {@link IllegalStateException}）。
     * 同时登记执行线程引用，供超时后主动中断。
     */
    public void registerTask(String taskId) {
        if (state.get() != ShutdownState.RUNNING) {
            throw new IllegalStateException("系统正在关闭，拒绝新任务: " + taskId);
        }
        // The current thread is captured, so this must run on the thread that executes the task,
        // or a later interrupt hits the wrong thread.
        TaskInfo info = new TaskInfo(taskId, System.currentTimeMillis(), Thread.currentThread());
        activeTasks.put(taskId, info);
        if (state.get() != ShutdownState.RUNNING) {
            activeTasks.remove(taskId, info);
            throw new IllegalStateException("系统正在关闭，拒绝新任务: " + taskId);
        }
    }

    public void unregisterTask(String taskId) {
        activeTasks.remove(taskId);
    }

    public int getActiveTaskCount() {
        return activeTasks.size();
    }

    public List<String> getActiveTaskIds() {
        // Returns a copy so callers can iterate while tasks keep registering and unregistering.
        return new ArrayList<>(activeTasks.keySet());
    }

    @Override
    public void start() {
        // The compare-and-set makes repeated start calls log only once.
        if (started.compareAndSet(false, true)) {
            log.info("[Shutdown] 优雅关闭管理器已启动: phase={}, activeTaskWaitSeconds={}", PHASE, waitSeconds());
        }
    }

    @Override
    public void stop() {
        // Cleared before the state check, so isRunning reports false even when this call only
        // waits for another stopper.
        started.set(false);
        if (!state.compareAndSet(ShutdownState.RUNNING, ShutdownState.SHUTTING_DOWN)) {
            // 已经不在 RUNNING：回调被重复触发，或另一线程正在关闭 → 等状态被推到 TERMINATED 再返回，
            // 避免容器在冲刷完成前继续关闭。200ms 轮询。
            awaitTerminatedByOther();
            return;
        }
        doStop();
    }

    /** 实际的关闭流程。{@link #stop()} 在 CAS 成功后调用；其他线程在 awaitTerminatedByOther 等这里 */
    private void doStop() {
        // Captured before waiting so the final log can compare the original count with what was
        // left.
        int active = activeTasks.size();
        log.info("[Shutdown] 优雅关闭开始: 活跃任务数={}, 等待窗口={}秒, phase={}", active, waitSeconds(), PHASE);
        if (active == 0) {
            state.set(ShutdownState.TERMINATED);
            log.info("[Shutdown] 无活跃任务，立即关闭");
            return;
        }
        // With the default 30 seconds this is 30000 ms. Polling every 500 ms can overshoot the
        // deadline by up to one poll.
        long waitMs = waitSeconds() * 1000L;
        long deadline = System.currentTimeMillis() + waitMs;
        while (!activeTasks.isEmpty() && System.currentTimeMillis() < deadline) {
            // An interrupt of the stopping thread ends the wait early. The flag is restored by
            // sleep and the straggler handling still runs.
            if (!sleep(500)) {
                break;
            }
        }
        if (activeTasks.isEmpty()) {
            state.set(ShutdownState.TERMINATED);
            log.info("[Shutdown] 优雅关闭完成：{} 个活跃任务在窗口内自然结束", active);
            return;
        }
        log.warn("[Shutdown] 等待超时（{}秒），{} 个任务未完成，转中断 + 冲刷: {}",
                waitSeconds(), activeTasks.size(), activeTasks.keySet());
        // 1) 主动打断本地线程，并等待一个中断响应窗口
        int interrupted = interruptStragglers();
        // 2) 记录响应窗口过后仍残留的任务数
        int stragglers = activeTasks.size();
        // 3) 冲刷仍未完成的任务
        int flushed = flushStragglers();
        // TERMINATED is set only after flushing, so a concurrent stop waiting in
        // awaitTerminatedByOther is released after the flush, not before.
        state.set(ShutdownState.TERMINATED);
        log.info("[Shutdown] 优雅关闭完成: 原活跃={}, 中断线程={}, 冲刷轮次={}, 未收口={}",
                active, interrupted, flushed, stragglers - flushed);
    }

    /**
     * 状态已被另一个 stop() 调用推离 RUNNING。等它把状态推到 TERMINATED 再返回，
     * 避免在 doStop 的等待与冲刷还没跑完时就继续关闭。
     * <p>超过等待窗口 + 中断响应窗口 + 60 秒仍然没到 TERMINATED → 直接放行；线程被中断时也立即返回。
     */
    private void awaitTerminatedByOther() {
        // With a 30 second window the bound is 30000 + 5000 + 60000 = 95000 ms after which this
        // caller returns anyway.
        long deadline = System.currentTimeMillis() + waitSeconds() * 1000L + CANCEL_GRACE_MS + 60_000L;
        while (state.get() != ShutdownState.TERMINATED && System.currentTimeMillis() < deadline) {
            if (!sleep(200)) {
                return;
            }
        }
    }

    @Override
    public boolean isRunning() {
        return started.get();
    }

    @Override
    public int getPhase() {
        return PHASE;
    }

    /**
     * 对所有仍在跑的本地线程下中断信号，然后给一个小窗口让它们自行收口。
     * 返回实际被打断的线程数。已结束或已被中断的线程跳过。
     */
    private int interruptStragglers() {
        // Copied first because interrupted tasks unregister themselves while this loop runs.
        List<TaskInfo> stragglers = new ArrayList<>(activeTasks.values());
        int interrupted = 0;
        for (TaskInfo info : stragglers) {
            Thread t = info.getThread();
            // Dead threads and threads already carrying an interrupt flag are not counted. This
            // keeps the return value to interrupts actually sent here.
            if (t == null || !t.isAlive() || t.isInterrupted()) {
                continue;
            }
            t.interrupt();
            interrupted++;
        }
        // When nothing was interrupted, the grace wait is skipped and control goes straight to
        // flushing.
        if (interrupted == 0) {
            return 0;
        }
        // 响应窗口：等被打断的任务自行注销，直到任务清空或窗口结束
        long graceDeadline = System.currentTimeMillis() + CANCEL_GRACE_MS;
        while (!activeTasks.isEmpty() && System.currentTimeMillis() < graceDeadline) {
            if (!sleep(200)) {
                break;
            }
        }
        return interrupted;
    }

    /**
     * 对本机注册的残留任务：先经 {@code flushInterrupted} 冲刷；未处理时再经
     * {@code markInterruptedInDb} 落库标记。各任务独立 try-catch，单点异常不影响其他任务冲刷。
     * {@code sessionRegistry} 未注入 → 仅记录错误，不冲刷。
     * 返回成功冲刷的任务数。
     */
    private int flushStragglers() {
        if (sessionRegistry == null) {
            log.error("[Shutdown] 会话注册表未注入，{} 个任务的当前轮无法冲刷（内容仍在内存里，将随进程消失）: {}",
                    activeTasks.size(), activeTasks.keySet());
            return 0;
        }
        int flushed = 0;
        // The key snapshot is taken once, so a task that unregisters during the loop is still
        // flushed.
        for (String taskId : new ArrayList<>(activeTasks.keySet())) {
            String note = "应用停机，任务未能在 " + waitSeconds() + " 秒等待窗口内完成";
            try {
                // A task counts as flushed if either the registry flush accepts it or the database
                // mark returns without throwing.
                if (sessionRegistry.flushInterrupted(taskId, note)) { flushed++; continue; }
                // 会话冲刷未处理该任务 → 直接在库中标记为中断
                sessionRegistry.markInterruptedInDb(taskId, localNode(), note);
                flushed++;
            } catch (Exception e) {
                // A failure is logged and the loop moves on. That task is left out of the flushed
                // count.
                log.error("[Shutdown] 冲刷轮次失败: taskId={}, error={}", taskId, e.getMessage(), e);
            }
        }
        return flushed;
    }

    private int waitSeconds() {
        // Zero or negative configuration is raised to 1 second, so the wait window is never empty.
        int configured = props == null ? 30 : props.getActiveTaskWaitSeconds();
        return Math.max(1, configured);
    }

    /** 本节点逻辑 id；租约未装配或不可用时为 null。 */
    private String localNode() {
        // Null means the database mark carries no node id.
        return (nodeLease != null && nodeLease.isUsable()) ? nodeLease.nodeId() : null;
    }

    /** sleep 但保留中断标志；返回 true 表示正常 sleep 完，false 表示被打断（调用方应退出循环） */
    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            // Restores the flag swallowed by the catch, so code further up the stack still sees
            // the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @lombok.Data
    @lombok.AllArgsConstructor
    static class TaskInfo {
        private String taskId;
        private long startTime;
        /** 任务执行线程；停机超时后用于主动中断 */
        private transient Thread thread;
    }
}
