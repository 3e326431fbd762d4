/*
 * Caps concurrent tasks across nodes with Redis sorted sets: one for the whole cluster and one per
 * organisation. Each member is this node's id plus a task id, scored by its last refresh time.
 * tryAcquire runs a Lua script per key that drops stale members, checks the size and adds the
 * member atomically, then records the task in the held map; release later removes it from both
 * sets using the organisation stored there. The scheduled renew rewrites the scores of held
 * members, or only probes Redis when nothing is held, and every Redis call updates redisOk, which
 * isUsable combines with the switch and the template.
 */
package com.telletro.infra.harness.copilot.cluster;

import com.telletro.infra.harness.copilot.engine.CopilotNodeLease;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 跨节点全局并发配额：基于 Redis 有序集合的名额。
 *
 * <p>键结构（{@code <keyPrefix>:quota:*}）：</p>
 * <ul>
 *   <li>{@code global}：全局名额。</li>
 *   <li>{@code org:{orgId}}：单组织名额。</li>
 * </ul>
 * <p>成员 = {@code nodeId:taskId}，分值为最近一次抢占/续期的毫秒时间戳；超过 slot-ttl 未续期的成员
 * 在抢占时被懒清理，节点崩溃后名额自动回收。</p>
 *
 * <p>Redis 故障时抢占返回 false、释放/续期/探活只记日志不抛出，{@link #isUsable()} 随之变为 false。</p>
 */
@Component
public class CopilotClusterQuota {

    private static final Logger log = LoggerFactory.getLogger(CopilotClusterQuota.class);

    @Value("${copilot.cluster.key-prefix:copilot}")
    private String keyPrefix = "copilot";

    private String globalKey() {
        return keyPrefix + ":quota:global";
    }

    private String orgKeyPrefix() {
        return keyPrefix + ":quota:org:";
    }

    /** 原子抢占：懒清理超时成员 → 检查容量 → 写入新成员并续命 key TTL。 */
    private static final RedisScript<Long> TRY_ACQUIRE = RedisScript.of(
            "redis.call('ZREMRANGEBYSCORE', KEYS[1], '0', ARGV[2])\n"
                    // ARGV[1] 配额值<=0 视为不限；ARGV 传入的是字符串，需 tonumber 后再比较。
                    + "if tonumber(ARGV[1]) > 0 and redis.call('ZCARD', KEYS[1]) >= tonumber(ARGV[1]) then\n"
                    + "  return 0\n"
                    + "end\n"
                    + "redis.call('ZADD', KEYS[1], ARGV[3], ARGV[4])\n"
                    + "redis.call('EXPIRE', KEYS[1], ARGV[5])\n"
                    + "return 1\n",
            Long.class);

    @Value("${copilot.cluster.quota-enabled:true}")
    private boolean quotaEnabled;

    /** 名额到期时间（秒）：执行中每个续期周期会续命，节点崩了等不到续命就自然回收。 */
    @Value("${copilot.cluster.quota-slot-ttl-seconds:60}")
    private long slotTtlSeconds;

    @Autowired(required = false)
    private StringRedisTemplate redis;

    @Autowired
    private CopilotNodeLease nodeLease;

    /** 本节点持有的集群名额：taskId → orgId。续期/释放都靠它。 */
    private final Map<String, Long> held = new ConcurrentHashMap<>();

    /** Redis 是否可用（抢占/释放/续期/探活成败更新）；{@link #isUsable()} 综合它与开关。 */
    private volatile boolean redisOk;

    @PostConstruct
    void init() {
        // redisOk starts true whenever a template is injected, so isUsable reports true before any
        // Redis call has succeeded.
        redisOk = redis != null;
    }

    /**
     * 集群名额是否可用（开关开 + 有 Redis + Redis 最近一次可用）。返回 true 不代表一定抢得到，
     * 具体结果由 {@link #tryAcquire} 决定。
     */
    public boolean isUsable() {
        return quotaEnabled && redis != null && redisOk;
    }

    /** 本节点当前持有的集群名额数。 */
    public int heldCount() {
        return held.size();
    }

    /**
     * 尝试抢占一个集群名额（所属组织 + 全局）。返回 false = 集群已满或 Redis 故障。
     * 先抢组织后抢全局；全局抢不到时把刚拿到的组织名额退回。
     *
     * @param orgLimit 组织名额上限（≤0 视为不限）
     * @param globalLimit 全局名额上限（≤0 视为不限）
     */
    public boolean tryAcquire(Long orgId, String taskId, int orgLimit, int globalLimit) {
        if (redis == null || taskId == null) {
            return false;
        }
        // A null organisation is keyed as org 0, so all such tasks share one organisation set.
        long org = orgId == null ? 0L : orgId;
        String member = member(taskId);
        long now = System.currentTimeMillis();
        // Members scored before now minus the slot TTL count as leaked and are removed by the
        // script. With the default 60 s TTL and renew every 10 s, a live member is refreshed about
        // six times within that window. The TTL is clamped to at least one second.
        long staleBefore = now - TimeUnit.SECONDS.toMillis(Math.max(slotTtlSeconds, 1));
        if (orgLimit > 0 && !acquireOne(orgKeyPrefix() + org, member, orgLimit, now, staleBefore)) {
            return false;
        }
        // A globalLimit of 0 or less passes 0 to the script, which skips the capacity check but
        // still adds the member.
        if (!acquireOne(globalKey(), member, globalLimit, now, staleBefore)) {
            // 全局满：把刚拿到的组织名额退回。
            if (orgLimit > 0) {
                removeOne(orgKeyPrefix() + org, member);
            }
            return false;
        }
        // 组织不限额时也登记成员（limit=0 不做容量检查）。
        if (orgLimit <= 0) {
            // Registered with limit 0 so the organisation set still lists the task for renew and
            // release even without a cap; the result is not checked.
            acquireOne(orgKeyPrefix() + org, member, 0, now, staleBefore);
        }
        // The held entry is written only after both sets hold the member, so release and renew
        // never touch a task that failed to acquire.
        held.put(taskId, org);
        return true;
    }

    /**
     * 释放本节点持有的该任务名额。组织以抢占时记录的为准，{@code orgIdIgnored} 不参与计算。
     */
    public void release(Long orgIdIgnored, String taskId) {
        if (redis == null || taskId == null) {
            return;
        }
        // Removing from held first means a second release of the same task returns early without
        // any Redis call.
        Long org = held.remove(taskId);
        if (org == null) {
            return;
        }
        String member = member(taskId);
        removeOne(orgKeyPrefix() + org, member);
        removeOne(globalKey(), member);
    }

    /** 对单个 key 执行原子抢占脚本。 */
    private boolean acquireOne(String key, String member, int limit, long now, long staleBefore) {
        try {
            Long result = redis.execute(TRY_ACQUIRE, List.of(key),
                    String.valueOf(limit), String.valueOf(staleBefore), String.valueOf(now),
                    member, String.valueOf(Math.max(slotTtlSeconds * 2, 60)));
            redisOk = true;
            // The script returns 1 when the member was added and 0 when the set was full.
            return result != null && result == 1L;
        } catch (Exception e) {
            redisOk = false;
            log.warn("[CopilotClusterQuota] 抢占失败（本节点退回进程内闸门）: key={}, error={}", key, e.getMessage());
            return false;
        }
    }

    /** 把指定成员从 key 上移除——抢占回滚与 {@link #release} 共用。 */
    private void removeOne(String key, String member) {
        try {
            redis.opsForZSet().remove(key, member);
            redisOk = true;
        } catch (Exception e) {
            redisOk = false;
            log.warn("[CopilotClusterQuota] 释放失败（该名额会在 slot-ttl 后自动回收）: key={}, error={}", key, e.getMessage());
        }
    }

    /**
     * 周期续期：给本节点仍持有的名额刷新时间戳并续命 key（默认每 10s 一次）；未持有名额时只做探活。
     */
    @Scheduled(fixedDelayString = "${copilot.cluster.quota-renew-interval-ms:10000}",
            initialDelayString = "${copilot.cluster.quota-renew-interval-ms:10000}")
    public void renew() {
        if (redis == null) {
            return;
        }
        if (held.isEmpty()) {
            probe();
            return;
        }
        long now = System.currentTimeMillis();
        List<String> missing = new ArrayList<>();
        boolean anySucceeded = false;
        for (Map.Entry<String, Long> entry : held.entrySet()) {
            String member = member(entry.getKey());
            try {
                // ZADD on an existing member only rewrites its score to now, which keeps it above
                // the stale cutoff that other nodes' acquire calls use.
                redis.opsForZSet().add(globalKey(), member, now);
                redis.opsForZSet().add(orgKeyPrefix() + entry.getValue(), member, now);
                redis.expire(globalKey(), Math.max(slotTtlSeconds * 2, 60), TimeUnit.SECONDS);
                redis.expire(orgKeyPrefix() + entry.getValue(), Math.max(slotTtlSeconds * 2, 60), TimeUnit.SECONDS);
                // Released while this pass was running: drop the member that was just written back.
                if (!held.containsKey(entry.getKey())) {
                    removeOne(globalKey(), member);
                    removeOne(orgKeyPrefix() + entry.getValue(), member);
                }
                anySucceeded = true;
            } catch (Exception e) {
                missing.add(entry.getKey());
                log.debug("[CopilotClusterQuota] 名额续期失败: taskId={}, error={}", entry.getKey(), e.getMessage());
            }
        }
        // redisOk is cleared here only when every renew in this loop failed.
        if (anySucceeded) {
            redisOk = true;
        } else if (!missing.isEmpty()) {
            redisOk = false;
        }
        if (!missing.isEmpty()) {
            log.warn("[CopilotClusterQuota] {} 个任务的名额续期失败，超过 {} 秒后会被集群当作泄漏回收",
                    missing.size(), slotTtlSeconds);
        }
    }

    /**
     * 本节点未持有名额时的轻量探活：确认 Redis 是否可达并更新 {@code redisOk}。
     */
    private void probe() {
        try {
            redis.hasKey(globalKey());
            redisOk = true;
        } catch (Exception e) {
            if (redisOk) {
                log.warn("[CopilotClusterQuota] 探活失败，并发闸门退回进程内计数: error={}", e.getMessage());
            }
            redisOk = false;
        }
    }

    private String member(String taskId) {
        // Prefixing the node id keeps the same task id on different nodes as distinct members.
        return nodeLease.nodeId() + ":" + taskId;
    }
}
