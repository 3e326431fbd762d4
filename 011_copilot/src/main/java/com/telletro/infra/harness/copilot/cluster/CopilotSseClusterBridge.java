/*
 * Forwards server-sent event frames for a task to other cluster nodes whose clients are watching
 * that task. Each node records its interest in a per-task Redis sorted set scored by renewal time,
 * and publishers read that set to find fresh remote subscribers, caching the answer briefly.
 * Frames go as JSON onto each target node's Redis list, and every node runs one consumer thread
 * that pops its own list and hands frames to the attached Forwarder. Local watches have to be
 * renewed through refreshAll() more often than the subscriber TTL, or the node stops being sent
 * frames.
 */
package com.telletro.infra.harness.copilot.cluster;

import com.telletro.infra.harness.copilot.engine.CopilotNodeLease;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CopilotSseClusterBridge {

    @Value("${copilot.cluster.key-prefix:copilot}")
    private String keyPrefix = "copilot";
    private String subKeyPrefix()   { return keyPrefix + ":sse:sub:"; }
    private String frameQueuePrefix() { return keyPrefix + ":sse:frame:"; }

    @Value("${copilot.cluster.sse-forwarding-enabled:true}")
    private boolean forwardingEnabled;

    /**
     * A registration counts as live for this long after its last renewal; with the default 45000
     * ms, a node that stops renewing drops out of lookups 45 seconds after its last renew().
     */
    @Value("${copilot.cluster.sse-subscriber-ttl-ms:45000}")
    private long subscriberTtlMs;

    /**
     * Cached target lists are not invalidated when another node subscribes, so a new remote
     * watcher can miss frames for up to this long (never less than 100 ms).
     */
    @Value("${copilot.cluster.sse-target-cache-ms:1000}")
    private long targetCacheMs;

    @Value("${copilot.cluster.sse-queue-ttl-seconds:120}")
    private long queueTtlSeconds;

    @Value("${copilot.cluster.sse-queue-max-length:2000}")
    private int queueMaxLength;

    @Autowired(required = false)
    private StringRedisTemplate redis;

    @Autowired
    private CopilotNodeLease nodeLease;


    @Autowired
    private ObjectMapper objectMapper;


    /**
     * Called on the consumer thread for each frame received from another node; close marks the
     * task's final frame.
     */
    @FunctionalInterface
    public interface Forwarder {
        void forward(String taskId, String eventName, String json, boolean close);
    }

    @Data
    public static class Frame {
        private String taskId;
        private String name;
        private String data;
        private boolean close;
    }

    /**
     * Frames popped before a forwarder is attached are discarded in deliver().
     */
    private volatile Forwarder forwarder;

    public void attachForwarder(Forwarder forwarder) {
        this.forwarder = forwarder;
    }

    public boolean available() {
        return forwardingEnabled && redis != null;
    }


    /**
     * Keyed by task id; entries are replaced after expiry and removed on local unwatch, and failed
     * lookups are never cached.
     */
    private final Map<String, CachedTargets> targetCache = new ConcurrentHashMap<>();

    private record CachedTargets(List<String> targets, long expiresAt) {}

    /**
     * Tasks this node keeps renewing; refreshAll() walks only this set.
     */
    private final Set<String> localWatching = ConcurrentHashMap.newKeySet();


    public void onLocalWatch(String taskId) {
        if (taskId == null || !available()) {
            return;
        }
        // Added before registering, so a failed registration is retried on the next refreshAll().
        localWatching.add(taskId);
        try {
            renew(taskId);
        } catch (Exception e) {
            log.debug("[CopilotSseCluster] 订阅登记失败（不影响本地连接）: taskId={}, error={}", taskId, e.getMessage());
        }
    }

    public void onLocalUnwatch(String taskId) {
        if (taskId == null) {
            return;
        }
        localWatching.remove(taskId);
        // Cleared even when forwarding is off, so local state is always reset.
        targetCache.remove(taskId);
        if (!available()) {
            return;
        }
        try {
            // If removal fails, the stale member stops being returned by remoteTargets() once its
            // score is older than subscriberTtlMs.
            redis.opsForZSet().remove(subKeyPrefix() + taskId, nodeLease.nodeId());
        } catch (Exception e) {
            log.debug("[CopilotSseCluster] 订阅注销失败（登记会随分值过期自动失效）: taskId={}, error={}", taskId, e.getMessage());
        }
    }

    public void refreshAll() {
        if (!available() || localWatching.isEmpty()) {
            return;
        }
        // The set is concurrent, so iterating while other threads watch or unwatch does not throw.
        for (String taskId : localWatching) {
            try {
                renew(taskId);
            } catch (Exception e) {
                log.debug("[CopilotSseCluster] 订阅续期失败: taskId={}, error={}", taskId, e.getMessage());
            }
        }
    }

    // Score is the last renewal time; stale members are filtered out by score on lookup
    private void renew(String taskId) {
        String key = subKeyPrefix() + taskId;
        redis.opsForZSet().add(key, nodeLease.nodeId(), System.currentTimeMillis());
        // The key outlives the lookup window: max(2 × 45000, 60000) gives 90000 ms by default,
        // after which a task with no renewals loses its whole set.
        redis.expire(key, Duration.ofMillis(Math.max(subscriberTtlMs * 2L, 60_000L)));
    }


    public List<String> remoteTargets(String taskId) {
        if (!available() || taskId == null) {
            return List.of();
        }
        long now = System.currentTimeMillis();
        CachedTargets cached = targetCache.get(taskId);
        // A cache hit skips Redis entirely until the entry's expiry passes.
        if (cached != null && cached.expiresAt() > now) {
            return cached.targets();
        }
        List<String> targets = new ArrayList<>();
        try {
            // Only members renewed within the TTL count; at now 100000 with TTL 45000, a node last
            // renewed at 50000 falls below the 55000 cutoff and is excluded.
            Set<String> members = redis.opsForZSet().rangeByScore(
                    subKeyPrefix() + taskId, now - subscriberTtlMs, Double.MAX_VALUE);
            String self = nodeLease.nodeId();
            if (members != null) {
                for (String node : members) {
                    // The local node is left out, so frames are never queued back to the
                    // publisher.
                    if (node != null && !node.equals(self)) {
                        targets.add(node);
                    }
                }
            }
        } catch (Exception e) {
            log.debug("[CopilotSseCluster] 订阅查询失败，本帧不转发: taskId={}, error={}", taskId, e.getMessage());
            // Errors return an empty list without caching, so the next frame retries the lookup.
            return List.of();
        }
        // The cached list is an immutable copy; with defaults it expires 1000 ms after now.
        targetCache.put(taskId, new CachedTargets(List.copyOf(targets), now + Math.max(targetCacheMs, 100)));
        return targets;
    }

    public boolean hasRemoteSubscriber(String taskId) {
        return !remoteTargets(taskId).isEmpty();
    }

    /**
     * Returns without work when no remote node is subscribed or forwarding is unavailable, since
     * remoteTargets() is empty in both cases.
     */
    public void publish(String taskId, String name, String json, boolean close) {
        List<String> targets = remoteTargets(taskId);
        if (targets.isEmpty()) {
            return;
        }
        Frame frame = new Frame();
        frame.setTaskId(taskId);
        frame.setName(name);
        frame.setData(json);
        frame.setClose(close);
        String payload;
        try {
            // Serialised once and reused for every target node.
            payload = objectMapper.writeValueAsString(frame);
        } catch (Exception e) {
            log.debug("[CopilotSseCluster] 帧封装失败，跳过转发: taskId={}, error={}", taskId, e.getMessage());
            return;
        }
        for (String node : targets) {
            try {
                String key = frameQueuePrefix() + node;
                redis.opsForList().rightPush(key, payload);
                // Each push renews the queue's TTL and the trim keeps the newest queueMaxLength
                // frames; with 2000, a slow consumer loses its oldest frames first.
                redis.expire(key, queueTtlSeconds, TimeUnit.SECONDS);
                redis.opsForList().trim(key, -Math.max(queueMaxLength, 1), -1);
            } catch (Exception e) {
                // A failure for one node does not stop delivery to the others.
                log.debug("[CopilotSseCluster] 帧投递失败: taskId={}, node={}, error={}", taskId, node, e.getMessage());
            }
        }
    }

    public void publishClose(String taskId) {
        if (!available()) {
            return;
        }
        // The data is a fixed JSON object holding only the task id, sent under the event name
        // "done".
        publish(taskId, "done", "{\"taskId\":\"" + taskId + "\"}", true);
    }


    private volatile boolean consuming;
    private volatile boolean running = true;
    private Thread consumerThread;

    @EventListener(ApplicationReadyEvent.class)
    public synchronized void startConsumer() {
        if (!available() || consuming) {
            return;
        }
        // Set while holding the monitor, so a second ready event cannot start another forwarder
        // thread.
        consuming = true;
        consumerThread = new Thread(this::consumeLoop, "copilot-sse-forwarder");
        consumerThread.setDaemon(true);
        consumerThread.start();
        log.info("[CopilotSseCluster] SSE 转发已就绪: node={}, subscriberTtlMs={}", nodeLease.nodeId(), subscriberTtlMs);
    }

    @SuppressWarnings("BusyWait")
    private void consumeLoop() {
        String key = frameQueuePrefix() + nodeLease.nodeId();
        while (running) {
            try {
                // Times out after 2 seconds with null, so the running flag is rechecked at least
                // that often.
                String raw = redis.opsForList().leftPop(key, Duration.ofSeconds(2));
                if (raw == null) {
                    continue;
                }
                deliver(raw);
            } catch (Exception e) {
                // Read failures here are not logged; the only sign is the one-second pause before
                // retrying.
                if (running) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        log.info("[CopilotSseCluster] SSE 转发线程退出: node={}", nodeLease.nodeId());
    }

    private void deliver(String raw) {
        try {
            Frame frame = objectMapper.readValue(raw, Frame.class);
            // Read once, so the null check and the call use the same forwarder even if
            // attachForwarder() runs concurrently.
            Forwarder f = forwarder;
            if (f == null || frame.getTaskId() == null) {
                return;
            }
            // If the forwarder throws, the frame is dropped with a debug log and the consumer loop
            // carries on.
            f.forward(frame.getTaskId(), frame.getName(), frame.getData(), frame.isClose());
        } catch (Exception e) {
            log.debug("[CopilotSseCluster] 帧转发失败: error={}", e.getMessage());
        }
    }

    @PreDestroy
    public void shutdown() {
        // Cleared before interrupting so the loop exits instead of pausing to retry.
        running = false;
        if (consumerThread != null) {
            consumerThread.interrupt();
        }
    }
}
