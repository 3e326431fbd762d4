/*
 * Gives this process an id at startup. When a StringRedisTemplate is present, a scheduled
 * heartbeat rewrites a Redis key for that id with a TTL, so the key expires once beats stop. check
 * answers for other nodes by whether their key exists. The volatile heartbeatOk flag is set by a
 * successful beat and cleared by a failed write or lookup. It feeds isUsable, which the shutdown
 * manager checks before stamping its node id on interrupted tasks.
 */
package com.telletro.infra.harness.copilot.engine;

import jakarta.annotation.PostConstruct;

import java.net.InetAddress;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Copilot 节点身份与心跳。
 * <p>
 * 每个应用实例以 {@code nodeId=<host>:<pid>:<随机键>} 自标识，定时任务定期刷新 Redis 键
 * {@code <keyPrefix>:node:alive:<nodeId>}（TTL = {@code heartbeat-ttl-seconds}）。任意节点可据此用
 * {@link #check(String)} 判断一个节点是否仍存活。
 * <p>
 * 无 Redis 时整体退化：{@link #isUsable()} 恒 false，心跳整段跳过，对其他节点的判定恒为 UNKNOWN。
 */
@Slf4j
@Component
public class CopilotNodeLease {

    /** 集群级 key 前缀 */
    @Value("${copilot.cluster.key-prefix:copilot}")
    private String keyPrefix = "copilot";

    /**
     * Defaults to 60 s. With the default 20000 ms beat interval the key is rewritten about three
     * times per TTL, so one or two missed beats do not expire it.
     */
    @Value("${copilot.node.heartbeat-ttl-seconds:60}")
    private long heartbeatTtlSeconds;

    @Autowired(required = false)
    private StringRedisTemplate redis;

    /**
     * Assigned once in init and read afterwards without locking.
     */
    private String nodeId;
    /** 最近一次心跳（SET）或节点查询是否成功；参与 {@link #isUsable()} 判定 */
    private volatile boolean heartbeatOk;

    /**
     * With the default prefix the key is "copilot:node:alive:" followed by the node id.
     */
    private String nodeAliveKeyPrefix() {
        return keyPrefix + ":node:alive:";
    }

    /** 节点存活判定：存活 / 失活 / 未知 */
    public enum NodeLiveness { ALIVE, DEAD, UNKNOWN }

    /** 心跳连续写入失败的次数，写入成功时清零 */
    private final AtomicLong consecutiveFailures = new AtomicLong();

    @PostConstruct
    void init() {
        this.nodeId = resolveNodeId();
        if (redis == null) {
            log.warn("[CopilotNodeLease] 无 StringRedisTemplate，节点判活不可用：孤儿任务清理器将一直跳过，重启遗留的 RUNNING 行需人工处理。nodeId={}", nodeId);
        } else {
            log.info("[CopilotNodeLease] 节点身份: nodeId={}, heartbeatTtlSeconds={}", nodeId, heartbeatTtlSeconds);
        }
    }

    /** 本节点逻辑 id（{@code hostname:pid:随机键}） */
    public String nodeId() {
        return nodeId;
    }

    /**
     * 本节点逻辑 id 当前是否可用：需要 Redis 已装配，且最近一次心跳或节点查询成功。
     */
    public boolean isUsable() {
        // False until the first successful beat, so the node id is not usable during the initial
        // delay after startup.
        return redis != null && heartbeatOk;
    }

    /**
     * 定期续本节点活键，TTL 取 {@code heartbeatTtlSeconds}（停更即自然失活）。
     * 失败时计数，首次及每 20 次连续失败记一次 WARN。无 Redis 时直接返回。
     */
    @Scheduled(
            fixedDelayString = "${copilot.node.heartbeat-interval-ms:20000}",
            initialDelayString = "${copilot.node.heartbeat-initial-delay-ms:1000}")
    public void beat() {
        if (redis == null) return;
        try {
            // The stored value is never read. check only tests whether the key exists.
            redis.opsForValue().set(nodeAliveKeyPrefix() + nodeId, "1", heartbeatTtlSeconds, TimeUnit.SECONDS);
            // Reads and resets the counter in one atomic step, so the recovery log reports the
            // exact failure run.
            long prevFailures = consecutiveFailures.getAndSet(0);
            if (prevFailures > 0) {
                log.info("[CopilotNodeLease] 心跳已恢复: nodeId={}, 此前连续失败={}", nodeId, prevFailures);
            }
            heartbeatOk = true;
        } catch (Exception e) {
            heartbeatOk = false;
            long fails = consecutiveFailures.incrementAndGet();
            // 首次失败及此后每 20 次连续失败各告警一次，避免日志刷屏
            if (fails == 1 || fails % 20 == 0) {
                log.warn("[CopilotNodeLease] 心跳写入失败（连续 {} 次），期间不会判定任何任务为孤儿: {}", fails, e.getMessage());
            }
        }
    }

    /**
     * 判定一个节点的存活性。空节点名为 UNKNOWN；本节点恒判为 ALIVE；
     * 无 Redis 或 Redis 查询失败一律 {@link NodeLiveness#UNKNOWN}（不臆测为 DEAD）。
     */
    public NodeLiveness check(String node) {
        if (node == null || node.isBlank()) return NodeLiveness.UNKNOWN;
        // The own id is answered without a Redis round trip, even while heartbeats are failing.
        if (node.equals(nodeId)) return NodeLiveness.ALIVE;
        if (redis == null) return NodeLiveness.UNKNOWN;
        try {
            Boolean exists = redis.hasKey(nodeAliveKeyPrefix() + node);
            // A null result from hasKey counts as DEAD, not UNKNOWN.
            return Boolean.TRUE.equals(exists) ? NodeLiveness.ALIVE : NodeLiveness.DEAD;
        } catch (Exception e) {
            // A failed lookup also makes this node unusable until the next successful beat.
            heartbeatOk = false;
            log.debug("[CopilotNodeLease] 查询节点 {} 失败，按 UNKNOWN 处理: {}", node, e.getMessage());
            return NodeLiveness.UNKNOWN;
        }
    }

    /** nodeId = {hostname}:{pid}:{随机十六进制后缀}；保证不为空，最长 128 字符 */
    private String resolveNodeId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = null;
        }
        if (host == null || host.isBlank()) host = "unknown";
        // 防御：主机名中的特殊字符替换为 "-"，":" 只作分隔符（避免 key 拼接歧义）
        host = host.replaceAll("[^A-Za-z0-9._-]", "-");
        // The random value is in 0..16777215, giving one to six hex digits without padding, so the
        // suffix length varies.
        String suffix = Long.toHexString(ThreadLocalRandom.current().nextInt(1 << 24));
        String id = host + ":" + ProcessHandle.current().pid() + ":" + suffix;
        // 长度裁一下防意外
        return id.length() <= 128 ? id : id.substring(0, 128);
    }
}
