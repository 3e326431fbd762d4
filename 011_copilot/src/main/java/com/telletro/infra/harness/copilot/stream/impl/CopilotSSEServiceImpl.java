/*
 * Keeps this node's server-sent-event connections for each task id and relays copilot events to
 * them and to other cluster nodes. createConnection puts an emitter into the shared connections
 * map, sends a greeting, marks the task as watched in the cluster bridge and acquires its session.
 * pushEvent runs each event through the task's session, persists the event and round state, then
 * sends the session's outbound events to local emitters and through the bridge. Events from other
 * nodes come in through forwardRemote, and failed sends, callbacks, close and the heartbeat remove
 * emitters from the map.
 */
package com.telletro.infra.harness.copilot.stream.impl;

import com.telletro.infra.harness.copilot.cluster.CopilotSseClusterBridge;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.copilot.persist.CopilotRoundWriter;
import com.telletro.infra.harness.copilot.persist.CopilotTaskPersistService;
import com.telletro.infra.harness.copilot.round.RoundSnapshot;
import com.telletro.infra.harness.copilot.stream.CopilotStreamSession;
import com.telletro.infra.harness.copilot.stream.CopilotStreamSessionRegistry;
import com.telletro.infra.harness.copilot.stream.ICopilotSSEService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Copilot SSE 服务实现。
 *
 * <ul>
 *   <li>连接：新连接立即发送欢迎事件；连接超时/完成/错误均自动清理。</li>
 *   <li>推送：事件经 {@link CopilotStreamSessionRegistry} 取得的会话分配 seq 后
 *       本地 SSE + 跨节点广播。</li>
 *   <li>心跳：每 15s 向所有连接发送 ping，发送失败的连接被移除。</li>
 *   <li>关闭：{@link #closeConnection} 推送 done 事件并通知其它节点关闭。</li>
 * </ul>
 */
@Slf4j
@Service
public class CopilotSSEServiceImpl implements ICopilotSSEService {

    /**
     * Maps task id to its open emitters; CopyOnWriteArrayList lets loops remove a failed emitter
     * while iterating, because each loop walks a snapshot of the list.
     */
    private final Map<String, List<SseEmitter>> connections = new ConcurrentHashMap<>();

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private CopilotStreamSessionRegistry sessionRegistry;

    @Autowired
    private CopilotRoundWriter roundWriter;

    @Autowired
    private CopilotTaskPersistService persistService;

    @Autowired
    private CopilotSseClusterBridge sseCluster;

    @PostConstruct
    void attachClusterForwarder() {
        // Registers forwardRemote with the bridge after injection, so events and close signals
        // published by other nodes reach clients connected here.
        sseCluster.attachForwarder(this::forwardRemote);
    }

    // ================================================================
    // 公开 API
    // ================================================================

    @Override
    public SseEmitter createConnection(String taskId) {
        // 1. 创建新连接（timeout=0 表示不超时）
        SseEmitter emitter = new SseEmitter(0L);

        // 2. 获取或创建该 taskId 的连接列表，并在同一原子操作中加入新连接
        List<SseEmitter> emitters = connections.compute(taskId, (k, v) -> {
            List<SseEmitter> list = v != null ? v : new CopyOnWriteArrayList<>();
            list.add(emitter);
            return list;
        });

        // 3. onTimeout / onCompletion / onError → 清理连接
        emitter.onTimeout(() -> {
            log.info("[CopilotSSE] 连接超时，移除: taskId={}", taskId);
            // Each of the three callbacks removes only its own emitter, then drops the task entry
            // if that left the list empty.
            emitters.remove(emitter);
            cleanupEmptyEmitterList(taskId, emitters);
        });

        emitter.onCompletion(() -> {
            log.debug("[CopilotSSE] 连接完成，释放: taskId={}", taskId);
            emitters.remove(emitter);
            cleanupEmptyEmitterList(taskId, emitters);
        });

        emitter.onError(throwable -> {
            String msg = throwable.getMessage() != null ? throwable.getMessage() : "unknown";
            // Messages matching these client-disconnect texts are logged at debug; any other error
            // is logged as a warning, and removal happens either way.
            if (msg.contains("中止了一个已建立的连接") || msg.contains("Broken pipe") || msg.contains("Connection reset")) {
                log.debug("[CopilotSSE] 客户端断开连接: taskId={}", taskId);
            } else {
                log.warn("[CopilotSSE] 连接异常: taskId={}, error={}", taskId, msg);
            }
            emitters.remove(emitter);
            cleanupEmptyEmitterList(taskId, emitters);
        });

        // 4. 已在步骤 2 中加入列表
        // The emitter is already in the list here, so events pushed concurrently from now on can
        // reach it alongside the welcome.
        log.info("[CopilotSSE] 新建 SSE 连接: taskId={}, 当前任务连接数={}, 全局任务数={}",
                taskId, emitters.size(), connections.size());

        // 5. 立即发送连接确认事件
        try {
            // The welcome is a STEP event sent under the SSE name "step", carrying the task id and
            // the current time in milliseconds.
            CopilotEventDto welcome = CopilotEventDto.of(taskId, CopilotEventType.STEP, Map.of(
                    "message", "SSE 连接已建立",
                    "taskId", taskId,
                    "timestamp", System.currentTimeMillis()
            ));
            String json = objectMapper.writeValueAsString(welcome);
            emitter.send(SseEmitter.event().name("step").data(json));
            log.debug("[CopilotSSE] 已发送连接确认事件: taskId={}", taskId);
        } catch (IOException e) {
            // A failed welcome is only logged; the emitter is still returned to the caller and the
            // task is still watched.
            log.warn("[CopilotSSE] 发送连接确认失败: taskId={}", taskId);
        }

        // 6. 集群订阅 + 获取会话
        sseCluster.onLocalWatch(taskId);
        if (sessionRegistry != null) {
            // Acquiring here makes the session exist before the client sees any pushed event; the
            // returned session is not kept.
            sessionRegistry.acquire(taskId);
        }
        return emitter;
    }

    /**
     * 类型: 清理空的连接列表辅助方法；功能: 当指定任务的连接列表为空时从 connections Map 中移除该键并取消集群订阅，
     * 采用 ConcurrentHashMap.computeIfPresent 在同一原子操作中检查并移除，仅当 value 匹配且列表为空时才移除。
     *
     * @param taskId  任务ID
     * @param emitters 对应的连接列表
     */
    private void cleanupEmptyEmitterList(String taskId, List<SseEmitter> emitters) {
        // Removal succeeds only while the map still holds this very list and it is still empty, so
        // unwatch happens once and a different list stored under the same id is never removed.
        boolean[] removed = {false};
        if (emitters.isEmpty()) {
            connections.computeIfPresent(taskId, (k, v) -> {
                if (v == emitters && v.isEmpty()) {
                    removed[0] = true;
                    return null;
                }
                return v;
            });
        }
        if (removed[0]) {
            sseCluster.onLocalUnwatch(taskId);
        }
    }

    @Override
    public void pushEvent(String taskId, CopilotEventDto event) {
        // Events without a task id or event type are dropped before any session, persistence or
        // sending work.
        if (taskId == null || event == null || event.getEventType() == null) {
            return;
        }
        CopilotStreamSession session = sessionRegistry == null ? null : sessionRegistry.acquire(taskId);
        // Without a session the event is neither persisted nor sent.
        if (session == null) {
            return;
        }
        // USER_MESSAGE 为一轮起点，写入前开启新轮次
        if (event.getEventType() == CopilotEventType.USER_MESSAGE) {
            // The new round is started before accept, so the user message is counted in the round
            // it opens.
            sessionRegistry.beginRound(taskId, event);
        }

        // 会话内串行处理事件
        CopilotStreamSession.Accepted accepted;
        // Locking on the session makes accept calls for one task run one at a time, so sequence
        // numbers and the checkpoint reflect a single order of events.
        synchronized (session) {
            accepted = session.accept(event, System.currentTimeMillis());
        }

        // 1. 追加事件日志
        if (persistService != null && persistService.isReady()) {
            // The incoming event is logged whether or not it produces outbound events.
            persistService.appendEvent(taskId, event);
        }
        // 2. 回合检查点：终态事件写终态，否则写检查点
        RoundSnapshot checkpoint = accepted.checkpoint();
        if (checkpoint != null && roundWriter != null) {
            // A terminal event writes the final round state with a fixed true flag; otherwise the
            // checkpoint is written with the session's artifactsDirty flag.
            if (accepted.terminal()) {
                roundWriter.terminal(checkpoint, session.owner(), true);
            } else {
                roundWriter.checkpoint(checkpoint, session.owner(), accepted.artifactsDirty());
            }
        }

        // 3. 实时转发 SSE
        List<CopilotEventDto> outbound = accepted.outbound();
        if (outbound.isEmpty()) {
            // The session can absorb an event and produce nothing to send; the persistence above
            // has already run.
            return;      // 无需对外推送的事件
        }
        List<SseEmitter> emitters = connections.get(taskId);
        boolean hasLocal = emitters != null && !emitters.isEmpty();
        boolean hasRemote = sseCluster.hasRemoteSubscriber(taskId);
        // With no listener here or on other nodes, sending is skipped; the session has still
        // recorded the event.
        if (!hasLocal && !hasRemote) {
            // 无人监听：事件已由会话接收，不推送
            log.trace("[CopilotSSE] 本地与远程均无活跃连接，事件已折叠入会话: taskId={}, seq={}, eventType={}",
                    taskId, accepted.seq(), event.getEventType());
            return;
        }
        // 逐条向本地连接与远程节点广播
        for (CopilotEventDto out : outbound) {
            String json;
            try {
                // Each outbound event is serialized on its own, so one that fails is skipped while
                // the rest are still sent.
                json = objectMapper.writeValueAsString(out);
            } catch (Exception e) {
                log.warn("[CopilotSSE] 事件序列化失败，跳过推送: taskId={}, seq={}, error={}",
                        taskId, out.getSeq(), e.getMessage());
                continue;
            }
            // The SSE event name is the event type's code, so clients can tell events apart by
            // name.
            String name = out.getEventType().getCode();
            if (hasLocal) {
                broadcastToLocal(taskId, emitters, name, json);
            }
            if (hasRemote) {
                sseCluster.publish(taskId, name, json, false);
            }
        }
    }

    /** 向本地 emitter 列表广播一个 SSE 事件，失效 emitter 移除并清理空列表。 */
    private void broadcastToLocal(String taskId, List<SseEmitter> emitters, String eventName, String json) {
        // A failed send removes only that emitter; the loop keeps walking its snapshot, so later
        // emitters still get the event.
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(SseEmitter.event().name(eventName).data(json));
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                if (msg.contains("中止了一个已建立的连接") || msg.contains("Broken pipe") || msg.contains("Connection reset")) {
                    log.debug("[CopilotSSE] 客户端已断开: taskId={}", taskId);
                } else {
                    log.warn("[CopilotSSE] 推送失败: taskId={}, error={}", taskId, msg);
                }
                emitters.remove(emitter);
                cleanupEmptyEmitterList(taskId, emitters);
            }
        }
    }

    /** 集群转发入口：其它节点广播的事件原样推给本节点直连客户端。 */
    private void forwardRemote(String taskId, String name, String json, boolean close) {
        // A close arriving from another node only closes local connections; closeLocalConnections
        // does not publish, so the close is not sent back around the cluster.
        if (close) {
            closeLocalConnections(taskId);
            return;
        }
        List<SseEmitter> emitters = connections.get(taskId);
        if (emitters == null || emitters.isEmpty()) {
            return;
        }
        // When the remote node sent no event name, the standard SSE name "message" is used.
        broadcastToLocal(taskId, emitters, name == null ? "message" : name, json);
    }

    @Override
    public void pushMessage(String taskId, String message) {
        List<SseEmitter> emitters = connections.get(taskId);
        if (emitters == null || emitters.isEmpty()) {
            log.trace("[CopilotSSE] 无活跃连接，跳过推送消息: taskId={}", taskId);
            return;
        }
        for (SseEmitter emitter : emitters) {
            try {
                // The raw message is sent without an event name; any send failure leads to removal
                // here.
                emitter.send(message);
            } catch (Exception e) {
                log.warn("[CopilotSSE] 推送消息失败: taskId={}, error={}", taskId, e.getMessage());
                emitters.remove(emitter);
                cleanupEmptyEmitterList(taskId, emitters);
            }
        }
    }

    @Override
    public void closeConnection(String taskId) {
        // Local emitters are closed first, then other nodes are told to close theirs.
        closeLocalConnections(taskId);
        sseCluster.publishClose(taskId);
    }

    /** 关闭本节点该任务的所有直连：推送 done 事件并 complete（集群转发入口也走这里）。 */
    private void closeLocalConnections(String taskId) {
        // The entry is removed before completing emitters, so the onCompletion cleanup then finds
        // no matching list and does not call unwatch again.
        List<SseEmitter> emitters = connections.remove(taskId);
        sseCluster.onLocalUnwatch(taskId);
        if (emitters == null || emitters.isEmpty()) {
            return;
        }
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(SseEmitter.event().name("done")
                        .data("{\"taskId\":\"" + taskId + "\",\"eventType\":\"done\"}"));
                emitter.complete();
            } catch (Exception e) {
                log.warn("[CopilotSSE] 关闭连接异常: taskId={}, error={}", taskId, e.getMessage());
            }
        }
        log.info("[CopilotSSE] 已关闭全部连接: taskId={}, 数量={}, 剩余任务数={}",
                taskId, emitters.size(), connections.size());
    }

    /**
     * 任务终结：交由会话注册表回收该任务的会话。
     *
     * @param taskId 任务ID
     */
    @Override
    public void recycleTask(String taskId) {
        // A null id or missing registry makes this a no-op.
        if (taskId == null || sessionRegistry == null) {
            return;
        }
        sessionRegistry.recycle(taskId);
    }

    @Override
    public SseEmitter getConnection(String taskId) {
        List<SseEmitter> emitters = connections.get(taskId);
        // Only the first open emitter is returned; with no open emitters the result is null.
        return (emitters != null && !emitters.isEmpty()) ? emitters.get(0) : null;
    }

    @Override
    public boolean hasSubscribers(String taskId) {
        List<SseEmitter> emitters = connections.get(taskId);
        // True when either this node or any other node has a subscriber for the task.
        return (emitters != null && !emitters.isEmpty()) || sseCluster.hasRemoteSubscriber(taskId);
    }

    @Override
    public int getActiveConnectionCount() {
        int count = 0;
        for (List<SseEmitter> emitters : connections.values()) {
            // Adds up the list sizes as they are at that moment, since lists can change during the
            // loop.
            count += emitters.size();
        }
        return count;
    }

    /**
     * 心跳保活：每 15s 向所有活跃连接发送 ping，发送失败的连接被移除。
     *
     * <p>同时刷新集群注册信息，即使本节点无直连订阅也会刷新。</p>
     */
    @Scheduled(fixedDelay = 15, initialDelay = 10, timeUnit = TimeUnit.SECONDS)
    public void heartbeat() {
        // The cluster registration is refreshed before the empty check, so it also happens when
        // this node has no connections.
        sseCluster.refreshAll();
        if (connections.isEmpty()) {
            return;
        }
        int total = getActiveConnectionCount();
        log.trace("[CopilotSSE] 心跳检测，当前连接数={}", total);

        // The ConcurrentHashMap iterator tolerates concurrent changes and supports removing the
        // current entry.
        Iterator<Map.Entry<String, List<SseEmitter>>> taskIt = connections.entrySet().iterator();
        while (taskIt.hasNext()) {
            Map.Entry<String, List<SseEmitter>> entry = taskIt.next();
            String taskId = entry.getKey();
            List<SseEmitter> emitters = entry.getValue();

            for (SseEmitter emitter : emitters) {
                try {
                    emitter.send(SseEmitter.event()
                            .name("heartbeat")
                            .data("{\"type\":\"ping\",\"timestamp\":" + System.currentTimeMillis() + "}"));
                } catch (Exception e) {
                    log.trace("[CopilotSSE] 心跳发送失败，移除连接: taskId={}, error={}", taskId, e.getMessage());
                    // A failed ping removes the emitter from the list; the task entry itself is
                    // removed below only once its list is empty.
                    emitters.remove(emitter);
                }
            }
            if (emitters.isEmpty()) {
                cleanupEmptyEmitterList(taskId, emitters);
            }
        }
    }
}
