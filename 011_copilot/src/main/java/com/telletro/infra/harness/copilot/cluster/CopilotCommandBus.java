/*
 * Delivers commands from one cluster node to another through Redis lists and waits synchronously
 * for the reply. A sender builds a command with command(), then send() appends its JSON to the
 * target node's queue and polls a per-command reply key. Each node runs one consumer thread,
 * started once the application is ready, that pops its own queue, checks the command's age, hands
 * it to the receiver and writes the receiver's result string to the reply key. Sender and consumer
 * each build keys from their own keyPrefix, so all nodes need the same copilot.cluster.key-prefix
 * to reach each other.
 */
package com.telletro.infra.harness.copilot.cluster;

import cn.hutool.core.util.IdUtil;

import com.telletro.infra.harness.copilot.engine.CopilotNodeLease;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CopilotCommandBus {

    @Value("${copilot.cluster.key-prefix:copilot}")
    private String keyPrefix = "copilot";
    private String cmdQueuePrefix() { return keyPrefix + ":cmd:"; }
    private String cmdRespPrefix()  { return keyPrefix + ":cmd:resp:"; }

    /**
     * A reply written after the sender has stopped waiting is never read and simply expires after
     * 60 seconds.
     */
    private static final long RESP_TTL_SECONDS = 60;

    private static final long REPLY_POLL_INTERVAL_MS = 50;

    @Value("${copilot.cluster.enabled:true}")
    private boolean enabled;

    @Value("${copilot.cluster.command-timeout-ms:3000}")
    private long timeoutMs;

    /**
     * The age check subtracts the sender's createdAt from the receiver's clock, so clock skew
     * between nodes shifts this limit. Since it is larger than the default timeout, a command can
     * still run up to 15 seconds after send() has already returned UNREACHABLE.
     */
    @Value("${copilot.cluster.command-max-age-ms:15000}")
    private long maxAgeMs;

    @Value("${copilot.cluster.queue-ttl-seconds:300}")
    private long queueTtlSeconds;

    @Value("${copilot.cluster.queue-max-length:200}")
    private int queueMaxLength;

    /**
     * Optional; without a StringRedisTemplate bean available() is false, send() always returns
     * UNREACHABLE and no consumer starts.
     */
    @Autowired(required = false)
    private StringRedisTemplate redis;

    @Autowired
    private CopilotNodeLease nodeLease;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * send() returns APPLIED for an "ok" reply, REJECTED for any other reply, and UNREACHABLE when
     * the bus is off, the target or id is missing, delivery fails or no reply arrives in time.
     */
    public enum Outcome {
        APPLIED,
        REJECTED,
        OWNER_DEAD,
        UNREACHABLE
    }

    /**
     * Looked up per command rather than injected directly, so the bus can exist and answer
     * "no_handler" while no receiver bean is available.
     */
    private final ObjectProvider<CopilotCommandReceiver> receiverProvider;

    public CopilotCommandBus(ObjectProvider<CopilotCommandReceiver> receiverProvider) {
        this.receiverProvider = receiverProvider;
    }

    public boolean available() {
        return enabled && redis != null;
    }

    /**
     * Commands not built here must still carry an id, because a missing id means no reply is
     * written and the sender times out, and a positive createdAt, because zero or less is
     * rejected.
     */
    public CopilotClusterCommand command(String type, String taskId, Long orgId, String payload) {
        CopilotClusterCommand cmd = new CopilotClusterCommand();
        cmd.setId(IdUtil.fastSimpleUUID());
        cmd.setType(type);
        cmd.setTaskId(taskId);
        cmd.setOrgId(orgId);
        cmd.setPayload(payload);
        cmd.setFromNode(nodeLease.nodeId());
        cmd.setCreatedAt(System.currentTimeMillis());
        return cmd;
    }

    public Outcome send(String targetNode, CopilotClusterCommand cmd) {
        if (!available()) {
            return Outcome.UNREACHABLE;
        }
        if (targetNode == null || targetNode.isBlank() || cmd == null || cmd.getId() == null) {
            return Outcome.UNREACHABLE;
        }
        String respKey = cmdRespPrefix() + cmd.getId();
        try {
            String queueKey = cmdQueuePrefix() + targetNode;
            redis.opsForList().rightPush(queueKey, objectMapper.writeValueAsString(cmd));
            // Every push renews the queue's TTL, so a queue whose node stops consuming disappears
            // 300 seconds (by default) after the last push.
            redis.expire(queueKey, queueTtlSeconds, TimeUnit.SECONDS);
            // Keep only the newest queueMaxLength entries
            redis.opsForList().trim(queueKey, -Math.max(queueMaxLength, 1), -1L);

            // Poll for the receiver's reply until the timeout elapses
            long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 100);
            // With the default 3000 ms timeout the reply key is checked about 60 times at 50 ms
            // intervals; timeouts below 100 ms are raised to 100.
            while (System.currentTimeMillis() < deadline) {
                String reply = redis.opsForValue().get(respKey);
                if (reply != null) {
                    // Deleting on read keeps the reply from lingering for its full TTL.
                    redis.delete(respKey);
                    return "ok".equals(reply) ? Outcome.APPLIED : Outcome.REJECTED;
                }
                TimeUnit.MILLISECONDS.sleep(REPLY_POLL_INTERVAL_MS);
            }
            log.warn("[CopilotCluster] 等待指令回执超时: targetNode={}, type={}, taskId={}, timeoutMs={}",
                    targetNode, cmd.getType(), cmd.getTaskId(), timeoutMs);
            // A reply that lands after this delete is left to expire on its own.
            redis.delete(respKey);
            return Outcome.UNREACHABLE;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return Outcome.UNREACHABLE;
        } catch (Exception e) {
            log.warn("[CopilotCluster] 指令投递失败: targetNode={}, type={}, taskId={}, error={}",
                    targetNode, cmd.getType(), cmd.getTaskId(), e.getMessage());
            return Outcome.UNREACHABLE;
        }
    }


    private volatile boolean consuming;
    private volatile boolean running = true;
    private Thread consumerThread;

    @EventListener(ApplicationReadyEvent.class)
    public synchronized void startConsumer() {
        if (!available() || consuming) {
            return;
        }
        // Set while holding the monitor, so a repeated ready event cannot start a second consumer.
        consuming = true;
        consumerThread = new Thread(this::consumeLoop, "copilot-cmd-consumer");
        // Daemon so the thread does not keep the JVM alive if shutdown() is never reached.
        consumerThread.setDaemon(true);
        consumerThread.start();
        log.info("[CopilotCluster] 指令通道已就绪: node={}, timeoutMs={}", nodeLease.nodeId(), timeoutMs);
    }

    @SuppressWarnings("BusyWait")
    private void consumeLoop() {
        String queueKey = cmdQueuePrefix() + nodeLease.nodeId();
        while (running) {
            try {
                // Blocking pop that returns null after 2 seconds, so the running flag is rechecked
                // at least that often.
                String raw = redis.opsForList().leftPop(queueKey, Duration.ofSeconds(2));
                if (raw == null) {
                    continue;
                }
                executeLocal(raw);
            } catch (Exception e) {
                // After shutdown the exception caused by the interrupt is ignored and the loop
                // ends on the running check.
                if (running) {
                    log.debug("[CopilotCluster] 指令队列读取失败，1 秒后重试: {}", e.getMessage());
                    try {
                        // The pause keeps a Redis outage from turning the loop into a tight retry
                        // spin.
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        log.info("[CopilotCluster] 指令消费线程退出: node={}", nodeLease.nodeId());
    }

    /**
     * A command that cannot be parsed, or whose handling throws, gets no reply, so its sender
     * waits out the full timeout and returns UNREACHABLE.
     */
    private void executeLocal(String raw) {
        CopilotClusterCommand cmd = null;
        try {
            cmd = objectMapper.readValue(raw, CopilotClusterCommand.class);
            String outcome = validateAndRun(cmd);
            // Without an id there is no reply key to write.
            if (cmd.getId() != null) {
                redis.opsForValue().set(cmdRespPrefix() + cmd.getId(), outcome, RESP_TTL_SECONDS, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            log.warn("[CopilotCluster] 指令处理异常，已丢弃: taskId={}, error={}",
                    cmd == null ? "?" : cmd.getTaskId(), e.getMessage());
        }
    }

    private String validateAndRun(CopilotClusterCommand cmd) {
        if (cmd == null || cmd.getType() == null || cmd.getTaskId() == null) {
            // The sender maps every result other than "ok" to REJECTED, so this code and the
            // others below all surface there as REJECTED.
            return "unknown_type";
        }
        long age = System.currentTimeMillis() - cmd.getCreatedAt();
        // Example: created at 1000 and checked at 17000 gives age 16000, which exceeds the default
        // 15000 and is rejected; a zero or negative createdAt is rejected whatever the age.
        if (cmd.getCreatedAt() <= 0 || age > maxAgeMs) {
            log.warn("[CopilotCluster] 指令已过期，不执行: type={}, taskId={}, ageMs={}, maxAgeMs={}",
                    cmd.getType(), cmd.getTaskId(), age, maxAgeMs);
            return "rejected";
        }
        CopilotCommandReceiver receiver = receiverProvider.getIfAvailable();
        if (receiver == null) {
            log.warn("[CopilotCluster] 无指令接收端（任务服务未就绪）: type={}, taskId={}", cmd.getType(), cmd.getTaskId());
            return "no_handler";
        }
        // The receiver's string is written back unchanged; only "ok" counts as applied.
        return receiver.handle(cmd);
    }

    @PreDestroy
    public void shutdown() {
        // Cleared before interrupting so the consumer treats the resulting exception as shutdown
        // rather than a read failure.
        running = false;
        if (consumerThread != null) {
            consumerThread.interrupt();
        }
    }
}
