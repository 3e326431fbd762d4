/*
 * Admits asynchronous tasks under concurrency limits and runs each one on its own virtual thread.
 * Each call chooses a gate: the cluster quota when it is injected and reports itself usable,
 * otherwise in-process semaphores with a global limit and a per-organisation limit. The gate that
 * granted the permit is captured with the task and releases it in a finally block, so release
 * reaches the same gate even if selection switches in between. init must run before tryExecute,
 * because it creates the global semaphore and the executor.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.cluster.CopilotClusterQuota;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CopilotTaskExecutor {

    /** org_id 为空的租户在本地闸门中使用的固定计数槽位。 */
    private static final long UNORGANIZED_ORG_KEY = 0L;

    @Value("${agent.max-concurrent-tasks:1000}")
    private int maxConcurrentTasks;

    /**
     * A value of 0 or less turns off the per-organisation check in the local gate; the cluster
     * gate receives the value unchanged.
     */
    @Value("${agent.max-concurrent-tasks-per-org:10}")
    private int maxConcurrentTasksPerOrg;

    private Semaphore globalQuota;
    /**
     * Per-organisation semaphores are created on first use, and entries stay for the bean's
     * lifetime.
     */
    private final Map<Long, Semaphore> orgQuotas = new ConcurrentHashMap<>();

    /** 集群并发配额（可选注入）；注入后是否启用由其可用性判定。 */
    @Autowired(required = false)
    private CopilotClusterQuota clusterQuota;

    private final QuotaGate localGate = new LocalQuotaGate();
    private final QuotaGate clusterGate = new ClusterQuotaGate();

    /** 上一次选用的配额口径，用于切换时打一行 INFO 便于运维感知。 */
    private volatile boolean lastUsedCluster;

    private ExecutorService executor;

    @PostConstruct
    public void init() {
        this.globalQuota = new Semaphore(maxConcurrentTasks);
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        log.info("[CopilotTaskExecutor] 初始化: maxConcurrentTasks={}, maxConcurrentTasksPerOrg={}, clusterQuota={}",
                maxConcurrentTasks, maxConcurrentTasksPerOrg,
                clusterQuota == null ? "未注入" : "已注入（是否启用取决于 Redis 可用性）");
    }

    /**
     * 尝试提交异步任务（配额仲裁由当前生效的 {@link QuotaGate} 完成）。
     *
     * @param orgId  组织 ID (可空)
     * @param taskId 任务 ID
     * @param task   任务体
     * @return {@code true} 若已受理并提交；{@code false} 若被配额闸拒绝
     */
    public boolean tryExecute(Long orgId, String taskId, Runnable task) {
        // The permit is acquired on the calling thread before submission; if the gate refuses, the
        // method returns false and nothing is submitted.
        QuotaGate gate = selectGate();
        if (!gate.tryAcquire(orgId, taskId)) {
            return false;
        }
        try {
            executor.submit(() -> {
                try {
                    log.debug("[CopilotTaskExecutor] 任务开始: taskId={}, gate={}, active={}",
                            taskId, gate.name(), gate.active());
                    // Any Throwable from the task is caught and logged, so the finally block always
                    // hands back the permit.
                    task.run();
                } catch (Throwable t) {
                    log.error("[CopilotTaskExecutor] 任务体抛出未捕获异常: taskId={}", taskId, t);
                } finally {
                    gate.release(orgId, taskId);
                    log.debug("[CopilotTaskExecutor] 任务结束: taskId={}, gate={}, active={}",
                            taskId, gate.name(), gate.active());
                }
            });
        } catch (RejectedExecutionException e) {
            gate.release(orgId, taskId);
            throw e;
        }
        return true;
    }

    /**
     * 选取本次请求使用的配额口径：集群配额已注入且可用 → 集群；否则
     * → 本进程内 {@link Semaphore} 信号量兜底。切换时打 INFO 一行。
     */
    private QuotaGate selectGate() {
        // Because lastUsedCluster starts false, an INFO line appears on the first cluster
        // selection and again on each later switch in either direction.
        boolean useCluster = clusterQuota != null && clusterQuota.isUsable();
        if (useCluster != lastUsedCluster) {
            lastUsedCluster = useCluster;
            log.info(useCluster
                            ? "[CopilotTaskExecutor] 并发闸门已切至集群配额: 全局 {}, 每租户 {}"
                            : "[CopilotTaskExecutor] 并发闸门退回进程内信号量（集群配额不可用）: 全局 {}, 每租户 {}",
                    maxConcurrentTasks, maxConcurrentTasksPerOrg);
        }
        return useCluster ? clusterGate : localGate;
    }

    /**
     * A null org id maps to key 0, which it shares with any organisation whose id really is 0.
     */
    private static long localOrgKey(Long orgId) {
        return orgId == null ? UNORGANIZED_ORG_KEY : orgId;
    }

    /** 并发配额闸门：单机与集群两种口径实现同一接口。 */
    private interface QuotaGate {

        /** 尝试占用一个任务配额；不可用时释放已占位并返回 false。 */
        boolean tryAcquire(Long orgId, String taskId);

        /** 释放一个任务配额。 */
        void release(Long orgId, String taskId);

        /** 当前已占任务数。 */
        int active();

        /** 口径名（日志 / 监控）。 */
        String name();
    }

    /** 单机口径：进程内全局 + 每租户信号量。 */
    private final class LocalQuotaGate implements QuotaGate {

        @Override
        public boolean tryAcquire(Long orgId, String taskId) {
            // The per-org permit is taken first and returned if no global permit is free, so a
            // refusal never leaves a permit held. Example: with a per-org limit of 10 and 10 tasks
            // running in that org, the call is refused at once without touching the global
            // semaphore.
            Semaphore orgQuota = null;
            if (maxConcurrentTasksPerOrg > 0) {
                orgQuota = orgQuotas.computeIfAbsent(
                        localOrgKey(orgId), k -> new Semaphore(maxConcurrentTasksPerOrg));
                if (!orgQuota.tryAcquire()) {
                    log.warn("[CopilotTaskExecutor] 组织并发已满({}/{}), 拒绝: orgId={}, taskId={}",
                            usedPermits(maxConcurrentTasksPerOrg, orgQuota), maxConcurrentTasksPerOrg,
                            orgId, taskId);
                    return false;
                }
            }
            if (!globalQuota.tryAcquire()) {
                if (orgQuota != null) {
                    orgQuota.release();
                }
                log.warn("[CopilotTaskExecutor] 全局并发已满({}/{}), 拒绝: orgId={}, taskId={}",
                        usedPermits(maxConcurrentTasks, globalQuota), maxConcurrentTasks,
                        orgId, taskId);
                return false;
            }
            return true;
        }

        @Override
        public void release(Long orgId, String taskId) {
            // Releases the global permit and, when per-org limits are on, the org permit. The
            // lookup finds the semaphore that acquire created, because map entries are never
            // removed.
            globalQuota.release();
            if (maxConcurrentTasksPerOrg > 0) {
                Semaphore orgQuota = orgQuotas.get(localOrgKey(orgId));
                if (orgQuota != null) {
                    orgQuota.release();
                }
            }
        }

        @Override
        public int active() {
            return usedPermits(maxConcurrentTasks, globalQuota);
        }

        @Override
        public String name() {
            return "local";
        }
    }

    /** 集群口径：分布式并发配额。 */
    private final class ClusterQuotaGate implements QuotaGate {

        @Override
        public boolean tryAcquire(Long orgId, String taskId) {
            // Passes both limits through and lets the cluster quota decide; heldCount in the log
            // is the count it reports for this node.
            if (clusterQuota.tryAcquire(orgId, taskId, maxConcurrentTasksPerOrg, maxConcurrentTasks)) {
                return true;
            }
            log.warn("[CopilotTaskExecutor] 集群并发已满(全局 {}, 每租户 {}, 本节点持有 {}), 拒绝: orgId={}, taskId={}",
                    maxConcurrentTasks, maxConcurrentTasksPerOrg, clusterQuota.heldCount(), orgId, taskId);
            return false;
        }

        @Override
        public void release(Long orgId, String taskId) {
            clusterQuota.release(orgId, taskId);
        }

        @Override
        public int active() {
            return clusterQuota.heldCount();
        }

        @Override
        public String name() {
            return "cluster";
        }
    }

    /**
     * Permits in use: with a total of 1000 and 993 available, the result is 7.
     */
    private static int usedPermits(int total, Semaphore quota) {
        return total - quota.availablePermits();
    }

    @PreDestroy
    public void shutdown() {
        if (executor != null) {
            log.info("[CopilotTaskExecutor] 关闭线程池...");
            executor.shutdown();
            try {
                // Waits up to 10 seconds for running tasks and then interrupts them. An interrupt
                // during the wait does the same and restores the thread's interrupt flag.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
