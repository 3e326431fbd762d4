/*
 * Keeps one CopilotStreamSession per task in a concurrent map and drives the round lifecycle
 * around it. acquire seeds a missing session from the persisted max seq and max round number, the
 * task owner and this node's lease id, then may evict idle sessions when over capacity.
 * beginRound, checkpointNow and flushInterrupted hold the session monitor only to change in-memory
 * state and take snapshots. They call the persistence service or round writer after releasing it.
 * The created and evicted counters are cumulative totals for monitoring.
 */
package com.telletro.infra.harness.copilot.stream;

import com.telletro.infra.harness.copilot.config.CopilotRoundProperties;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.engine.CopilotNodeLease;
import com.telletro.infra.harness.copilot.persist.CopilotRoundPersistService;
import com.telletro.infra.harness.copilot.persist.CopilotRoundWriter;
import com.telletro.infra.harness.copilot.persist.CopilotTaskPersistService;
import com.telletro.infra.harness.copilot.round.CopilotRoundFolder;
import com.telletro.infra.harness.copilot.round.RoundSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 流式会话表：{@code taskId → CopilotStreamSession}，负责创建、查询、回收与轮生命周期。
 * <p>会话创建时按 task 维度一次性 seed（最大 seq / 最大轮号）与 owner 快照。
 */
@Slf4j
@Component
public class CopilotStreamSessionRegistry {

    private final CopilotRoundPersistService roundPersist;
    /**
     * taskPersist and nodeLease may be null; acquire then seeds a null owner or owner node.
     */
    private final CopilotTaskPersistService taskPersist;
    private final CopilotNodeLease nodeLease;
    private final CopilotRoundProperties props;
    private final CopilotRoundWriter roundWriter;

    /**
     * Keys are task ids, and each value is the single writer for that task.
     */
    private final ConcurrentHashMap<String, CopilotStreamSession> sessions = new ConcurrentHashMap<>();
    private final AtomicLong created = new AtomicLong();
    private final AtomicLong evicted = new AtomicLong();

    public CopilotStreamSessionRegistry(CopilotRoundPersistService roundPersist,
                                        CopilotTaskPersistService taskPersist,
                                        CopilotNodeLease nodeLease,
                                        CopilotRoundProperties props,
                                        CopilotRoundWriter roundWriter) {
        this.roundPersist = roundPersist;
        this.taskPersist = taskPersist;
        this.nodeLease = nodeLease;
        this.props = props;
        this.roundWriter = roundWriter;
    }

    /**
     * 获取或创建 task 的会话（未命中以 {@code MAX(seq)} / 最大轮号 / owner 一次性 seed）。
     * 空 taskId 返回 null。
     */
    public CopilotStreamSession acquire(String taskId) {
        // Null or empty ids create nothing; beginRound turns this into -1.
        if (taskId == null || taskId.isEmpty()) {
            return null;
        }
        CopilotStreamSession existing = sessions.get(taskId);
        if (existing != null) {
            return existing;
        }
        // Seeding queries run before insertion, so concurrent callers may both query; only the
        // putIfAbsent winner is kept and counted, and the loser's candidate is discarded.
        long seedSeq = roundPersist.maxSeq(taskId);
        int seedRoundNo = roundPersist.maxRoundNo(taskId);
        CopilotTaskOwner owner = taskPersist == null ? null : taskPersist.findOwner(taskId);
        String ownerNode = nodeLease == null ? null : nodeLease.nodeId();
        CopilotStreamSession candidate = new CopilotStreamSession(taskId, seedSeq, seedRoundNo, owner, ownerNode, tuning());
        CopilotStreamSession winner = sessions.putIfAbsent(taskId, candidate);
        if (winner != null) {
            return winner;
        }
        created.incrementAndGet();
        log.info("[CopilotSession] 新建流式会话: taskId={}, seedSeq={}, seedRoundNo={}, ownerNode={}, 全局会话数={}",
                taskId, seedSeq, seedRoundNo, ownerNode, sessions.size());
        // Eviction is checked only when a session is created, not on lookups.
        evictIfNeeded();
        return candidate;
    }

    /**
     * 只查已存在的会话（不 seed，不创建）。
     */
    public CopilotStreamSession peek(String taskId) {
        // The null guard is needed because ConcurrentHashMap rejects null keys.
        return taskId == null ? null : sessions.get(taskId);
    }

    public int size() {
        return sessions.size();
    }

    /** 当前所有活动会话的快照视图（返回副本，遍历中允许并发增删）。 */
    public Collection<CopilotStreamSession> live() {
        // Copying lets callers iterate while sessions are added or removed.
        return new ArrayList<>(sessions.values());
    }

    /**
     * 返回当前活动轮的折叠帧快照。
     * <p>会话不存在或尚无活动轮时返回 {@code null}。纯查询，不创建会话。
     */
    public RoundSnapshot currentRoundSnapshot(String taskId) {
        CopilotStreamSession session = peek(taskId);
        if (session == null) {
            return null;
        }
        // The lock is needed because accept mutates the folder concurrently.
        synchronized (session) {
            CopilotRoundFolder folder = session.folderLocked();
            return folder == null ? null : folder.snapshot();
        }
    }

    // ======================== 轮生命周期 ========================

    /** 当前配置快照（创建会话时固化）。 */
    private CopilotStreamSession.Tuning tuning() {
        // Values are copied per session, so property changes affect only sessions created
        // afterwards.
        return new CopilotStreamSession.Tuning(
                props.getCheckpointIntervalFrames(),
                props.getCheckpointIntervalMs(),
                props.getCheckpointMinDeltaBytes(),
                props.getCoalesceIntervalMs());
    }

    /** 超配置上限时做 LRU 淘汰：仅回收已落终态/无轮且空闲满阈值的条目，按最近访问时间从旧到新驱逐。 */
    private void evictIfNeeded() {
        // The configured cap is floored at 16; a setting of 5 still allows 16 sessions.
        int max = Math.max(16, props.getSessionMaxEntries());
        if (sessions.size() <= max) {
            return;
        }
        // A negative idle threshold clamps to 0, making every recyclable session eligible.
        long idleEvictMs = Math.max(0, props.getSessionIdleEvictMs());
        long now = System.currentTimeMillis();
        List<Candidate> candidates = new ArrayList<>();
        for (CopilotStreamSession s : sessions.values()) {
            // Each session is locked briefly so recyclability and last-touch time are read
            // consistently.
            synchronized (s) {
                if (s.isRecyclableLocked() && (now - s.lastTouchAtLocked()) >= idleEvictMs) {
                    candidates.add(new Candidate(s, s.lastTouchAtLocked()));
                }
            }
        }
        if (candidates.isEmpty()) {
            log.warn("[CopilotSession] 会话数 {} 已超上限 {}，但没有可淘汰的条目（全部在跑或未空闲满 {}ms）",
                    sessions.size(), max, idleEvictMs);
            return;
        }
        candidates.sort(Comparator.comparingLong(Candidate::lastTouchAt));
        // Example: 20 sessions with a cap of 16 evicts up to 4, oldest first.
        int target = sessions.size() - max;
        int removed = 0;
        for (Candidate c : candidates) {
            if (target <= 0) {
                break;
            }
            // The two-argument remove skips the entry if the task was recycled and re-created in
            // the meantime, so a newer session is never evicted by mistake.
            if (sessions.remove(c.session().taskId(), c.session())) {
                evicted.incrementAndGet();
                target--;
                removed++;
            }
        }
        log.info("[CopilotSession] LRU 淘汰会话: 淘汰数={}, 候选数={}, 剩余={}, 累计淘汰={}",
                removed, candidates.size(), sessions.size(), evicted.get());
    }

    private record Candidate(CopilotStreamSession session, long lastTouchAt) {}

    /**
     * user_message 帧到达：内存开轮 + 落 DB 占位，返回 roundNo。
     * 开新轮前会把上一轮未终态的轮关闭为 interrupted 并落终态。
     *
     * @return 新开轮的 roundNo；-1=未开轮（开关关 / 无 user_message / 无会话 / roundId 重入）
     */
    public int beginRound(String taskId, CopilotEventDto userMessageEvent) {
        // -1 tells the caller no round was opened and nothing was persisted.
        if (!props.isRoundEnabled() || userMessageEvent == null) {
            return -1;
        }
        CopilotStreamSession session = acquire(taskId);
        if (session == null) {
            return -1;
        }
        String roundId = userMessageEvent.getRoundId();
        // The generated id is written back onto the event so later consumers of the same event see
        // it.
        if (roundId == null || roundId.isBlank()) {
            // 缺 roundId 时兜底生成。
            roundId = "round_" + taskId + "_" + System.currentTimeMillis();
            userMessageEvent.setRoundId(roundId);
            log.warn("[CopilotSession] user_message 未带 roundId，已兜底生成: taskId={}, roundId={}", taskId, roundId);
        }
        String input = userMessageText(userMessageEvent);
        int roundNo;
        RoundSnapshot dangling;
        synchronized (session) {
            // Only the currently active round id is compared, so an older round id arriving again
            // opens a new round.
            if (roundId.equals(session.roundIdLocked())) {
                // 同一 roundId 重入：跳过重复开轮。
                log.debug("[CopilotSession] roundId 重入，跳过开轮: taskId={}, roundId={}", taskId, roundId);
                return -1;
            }
            // The unfinished round must be closed before beginRoundLocked replaces the folder;
            // otherwise its content would be lost.
            dangling = session.closeDanglingRoundLocked("被新一轮追问打断，上一轮未收口");
            roundNo = session.beginRoundLocked(roundId, input);
        }
        // The placeholder for the new round and the dangling round's terminal write both happen
        // outside the lock, so slow persistence does not block accept.
        roundPersist.insertPlaceholder(taskId, roundNo, roundId, input, "running",
                session.ownerNode(), session.owner());
        if (dangling != null) {
            // 上一轮被新轮打断 → 立即落终态。
            roundWriter.terminal(dangling, session.owner(), true);
        }
        return roundNo;
    }

    /**
     * 立即对活动轮出一份 checkpoint 并落库；轮未启用、会话不存在或无活动轮时不做任何事。
     */
    public void checkpointNow(String taskId) {
        if (!props.isRoundEnabled()) {
            return;
        }
        CopilotStreamSession session = peek(taskId);
        if (session == null) {
            return;
        }
        RoundSnapshot snap;
        synchronized (session) {
            // Wall time is used because this call has no frame timestamp.
            snap = session.checkpointNowLocked(System.currentTimeMillis());
        }
        if (snap != null) {
            roundWriter.checkpoint(snap, session.owner(), true);
        }
    }

    /**
     * 异常/取消退出：关闭活动轮为 interrupted 并落终态（含最近折叠内容）。
     * 无会话或无可关闭轮返回 false。
     */
    public boolean flushInterrupted(String taskId, String note) {
        CopilotStreamSession session = peek(taskId);
        if (session == null) {
            return false;
        }
        RoundSnapshot snap;
        CopilotTaskOwner owner;
        synchronized (session) {
            snap = session.closeDanglingRoundLocked(note);
            owner = session.owner();
        }
        // Null means no round existed or it had already ended, so nothing is written.
        if (snap == null) {
            return false;
        }
        roundWriter.terminal(snap, owner, true);
        return true;
    }

    /**
     * 在 DB 层面把该 task 的轮标记为中断，返回受影响的条数。
     */
    public int markInterruptedInDb(String taskId, String ownerNode, String note) {
        // Works purely on persisted rounds and leaves in-memory sessions untouched.
        return roundWriter.interrupt(taskId, ownerNode, note);
    }

    /** 回收会话，释放内存。 */
    public void recycle(String taskId) {
        if (taskId == null) {
            return;
        }
        // Removes the session whatever its round state, unlike LRU eviction, which only takes
        // recyclable ones.
        CopilotStreamSession removed = sessions.remove(taskId);
        if (removed != null) {
            log.info("[CopilotSession] 回收流式会话: taskId={}, 剩余={}, seq={}",
                    taskId, sessions.size(), removed.seedSeq());
        }
    }

    public long createdCount() {
        return created.get();
    }

    public long evictedCount() {
        return evicted.get();
    }

    private static String userMessageText(CopilotEventDto event) {
        Object data = event.getData();
        // For a map payload only the "message" entry is used; any other payload is stringified as
        // a whole.
        if (data instanceof Map<?, ?> m) {
            Object v = m.get("message");
            return v == null ? null : String.valueOf(v);
        }
        return data == null ? null : String.valueOf(data);
    }
}
