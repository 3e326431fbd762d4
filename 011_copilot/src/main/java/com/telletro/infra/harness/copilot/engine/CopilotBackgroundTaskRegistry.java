/*
 * Keeps an in-memory map of background tasks so their status can be looked up by task ID or by
 * parent task ID. register stores each task as running and attaches a completion callback that
 * records the outcome. heartbeat refreshes a task's liveness timestamp. A single daemon thread,
 * started in init and stopped in shutdown, runs cleanOrphans every five minutes. That pass marks
 * running tasks with stale heartbeats as orphaned, then evicts finished tasks whose completion
 * time is over an hour old.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.engine.bean.CopilotBackgroundTask;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 后台任务注册表 — 主 Agent 生命周期的守护机制。
 *
 * <p>纯内存实现，提供：
 * <ul>
 *   <li>注册/更新/查询后台任务</li>
 *   <li>心跳超时检测 + 孤儿任务清理</li>
 *   <li>定时任务（每 5 分钟扫描一次）</li>
 * </ul>
 *
 * <p>已结束的任务结果保留 1 小时后自动清理。
 */
@Slf4j
@Component
public class CopilotBackgroundTaskRegistry {

    /**
     * Shared by callers and the cleaner thread and keyed by taskId, so registering an existing ID
     * replaces the earlier entry. Entries leave the map only through the removal pass in
     * cleanOrphans.
     */
    private final ConcurrentHashMap<String, CopilotBackgroundTask> tasks = new ConcurrentHashMap<>();

    /** 定时清理线程池 */
    private final ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
        // The thread is a daemon so a missed shutdown call cannot keep the JVM alive.
        Thread t = new Thread(r, "bg-task-cleaner");
        t.setDaemon(true);
        return t;
    });

    /** 心跳超时阈值：10 分钟 */
    private static final long ORPHAN_THRESHOLD_MS = 10 * 60 * 1000;
    /** 已完成任务保留时长：1 小时 */
    private static final long CLEANUP_THRESHOLD_MS = 60 * 60 * 1000;
    /** 清理间隔：5 分钟 */
    private static final long CLEAN_INTERVAL_MS = 5 * 60 * 1000;

    /**
     * Spring 启动后自动调度定时清理（@PostConstruct）。
     */
    @PostConstruct
    public void init() {
        // The first scan runs one interval after startup and later scans follow every 5 minutes
        // (300000 ms); the log line prints 300000 / 60000 = 5.
        cleaner.scheduleAtFixedRate(this::cleanOrphans, CLEAN_INTERVAL_MS, CLEAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
        log.info("[CopilotBackgroundTaskRegistry] 孤儿清理器已启动，间隔 {} 分钟", CLEAN_INTERVAL_MS / 60000);
    }

    /**
     * 注册后台任务。
     *
     * @param taskId       子 Agent 任务 ID
     * @param parentTaskId 父会话任务 ID
     * @param description  后台任务描述
     * @param future       异步任务 Future（完成时自动回调）
     */
    public void register(String taskId, String parentTaskId, String description,
                         CompletableFuture<?> future) {
        CopilotBackgroundTask task = new CopilotBackgroundTask();
        task.setTaskId(taskId);
        task.setParentTaskId(parentTaskId);
        task.setDescription(description);
        // Both timestamps start at the same instant, so a new task is treated as orphaned only
        // after 10 minutes pass without any heartbeat.
        task.setCreatedAt(System.currentTimeMillis());
        task.setLastHeartbeat(System.currentTimeMillis());
        task.setStatus("running");
        task.setFuture(future);

        // The task is stored before the callback is attached, because an already-finished future
        // runs the callback at once on this thread.
        tasks.put(taskId, task);

        log.info("[BackgroundTask] 注册后台任务: taskId={}, parent={}, desc={}",
                taskId, parentTaskId, description);

        // 任务完成时自动更新状态
        future.whenComplete((result, error) -> {
            synchronized (task) {
                task.setStatus(error != null ? "failed" : "completed");
                // A non-null result is stringified (a future completing with 42 stores "42"); with no
                // result, the error message is used, and a null result with no error stores an empty
                // string.
                task.setResult(result != null ? String.valueOf(result) : (error != null ? error.getMessage() : ""));
                task.setCompletedAt(System.currentTimeMillis());
            }
            log.info("[BackgroundTask] 后台任务完成: taskId={}, status={}",
                    taskId, task.getStatus());
        });
    }

    /**
     * 更新心跳（后台任务执行中定期调用）。
     */
    public void heartbeat(String taskId) {
        CopilotBackgroundTask task = tasks.get(taskId);
        // Unknown or already evicted IDs are ignored silently.
        if (task != null) {
            task.setLastHeartbeat(System.currentTimeMillis());
        }
    }

    /**
     * 查询任务。
     */
    public CopilotBackgroundTask get(String taskId) {
        // Returns the stored object itself, so later changes by the callback or the cleaner are
        // visible through it.
        return tasks.get(taskId);
    }

    /**
     * 列出指定父任务下的所有后台任务。
     */
    public List<CopilotBackgroundTask> getByParent(String parentTaskId) {
        List<CopilotBackgroundTask> result = new ArrayList<>();
        for (CopilotBackgroundTask task : tasks.values()) {
            // Linear scan over all tasks; the equals call is on the argument, so a task whose
            // parent ID is null never matches.
            if (parentTaskId.equals(task.getParentTaskId())) {
                result.add(task);
            }
        }
        return result;
    }

    /**
     * 清理孤儿任务和过期已完成任务。
     */
    private void cleanOrphans() {
        long now = System.currentTimeMillis();
        // Example: with now at 12:00, a running task last seen at 11:49 is below the 11:50 cutoff
        // and is marked orphaned.
        long orphanThreshold = now - ORPHAN_THRESHOLD_MS;
        long cleanupThreshold = now - CLEANUP_THRESHOLD_MS;

        // 标记孤儿任务（长时间无心跳）
        for (Map.Entry<String, CopilotBackgroundTask> entry : tasks.entrySet()) {
            CopilotBackgroundTask task = entry.getValue();
            synchronized (task) {
                if ("running".equals(task.getStatus()) && task.getLastHeartbeat() < orphanThreshold) {
                    task.setStatus("orphaned");
                    task.setResult("任务超过 10 分钟无心跳，标记为孤儿");
                    // Setting completedAt to now keeps the orphan listed for another hour before the
                    // second pass may remove it.
                    task.setCompletedAt(now);
                    log.warn("[BackgroundTask] 孤儿任务清理: taskId={}, parent={}, lastHeartbeat={}s ago",
                            task.getTaskId(), task.getParentTaskId(),
                            (now - task.getLastHeartbeat()) / 1000);
                }
            }
        }

        // 清理已完成超过 1 小时的任务
        int removed = 0;
        // Removal through the iterator is supported on a ConcurrentHashMap, and tasks registered
        // during the scan do not break the iteration.
        Iterator<Map.Entry<String, CopilotBackgroundTask>> iter = tasks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, CopilotBackgroundTask> entry = iter.next();
            CopilotBackgroundTask t = entry.getValue();
            // Any non-running status qualifies, whether completed, failed or orphaned, once
            // completedAt is more than an hour old.
            if (!"running".equals(t.getStatus()) && t.getCompletedAt() < cleanupThreshold) {
                iter.remove();
                removed++;
            }
        }

        if (removed > 0) {
            log.info("[BackgroundTask] 清理已完成任务: {} 个", removed);
        }
    }

    /**
     * Spring 关闭时清理资源。
     */
    @PreDestroy
    public void shutdown() {
        // Stops future scans; this call does not interrupt a scan that is already running.
        cleaner.shutdown();
        log.info("[CopilotBackgroundTaskRegistry] 清理器已关闭");
    }
}
