/*
 * Holds one task's streaming state, guarded by the session's own monitor. accept() numbers each
 * frame upward from seedSeq and folds it into the active round folder. It then decides whether a
 * full RoundSnapshot checkpoint is due and plans which frames go out on the broadcast.
 * beginRoundLocked swaps in a fresh CopilotRoundFolder and resets the checkpoint baseline, while
 * closeDanglingRoundLocked and checkpointNowLocked produce snapshots on demand. The class does no
 * locking itself: callers must hold synchronized(session) around every mutating or Locked method.
 * A frame held back for coalescing is released by a later non-coalesced accept or by
 * pollPendingBroadcastLocked.
 */
package com.telletro.infra.harness.copilot.stream;

import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.copilot.round.CopilotRoundFolder;
import com.telletro.infra.harness.copilot.round.RoundSnapshot;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * 单个 task 的<b>单写者流式会话</b>。
 *
 * <ul>
 *   <li><b>txn 归并</b>：高频帧只落内存，按触发点（规则型帧 / 时间 / 帧数 / 增量字节）
 *       产出一次全量 checkpoint 快照。</li>
 *   <li><b>seq 单调</b>：本会话是该 task 的 seq 分配者（{@code seedSeq + n}）。</li>
 *   <li><b>节点拥有</b>：创建时记录 {@link #ownerNode}/{@link #owner}。</li>
 * </ul>
 *
 * 方法名带 {@code Locked} 语义的，调用方必须先 {@code synchronized(session)}。
 */
public final class CopilotStreamSession {

    /** 需要归并广播的分片类型（块内同类高频流，可安全把相邻只保留最新）。 */
    private static final Set<CopilotEventType> COALESCED_TYPES = EnumSet.of(
            CopilotEventType.TOKEN,
            CopilotEventType.THINKING,
            CopilotEventType.PLAN_THINKING,
            CopilotEventType.PLAN_TOKEN,
            CopilotEventType.SUBAGENT_TOKEN,
            CopilotEventType.SUBAGENT_ITERATION);

    /**
     * 强制同步 checkpoint 的规则型帧（工具结束 / 追问 / 确认 / 定时 / 交互 / 文件产物）。
     * 非本集合的帧走"阈值型" {@link #checkpointIfDueLocked}——累计到帧数/字节/时间阈值才出快照。
     * 终态帧由 {@code accept()} 单独处理。
     */
    private static final Set<CopilotEventType> CHECKPOINT_TYPES = EnumSet.of(
            CopilotEventType.TOOL_CALL_END,
            CopilotEventType.CLARIFICATION,
            CopilotEventType.CLARIFICATION_ANSWERED,
            CopilotEventType.SENSITIVE_CONFIRM,
            CopilotEventType.SENSITIVE_CONFIRM_ANSWERED,
            CopilotEventType.SCHEDULE_CONFIG,
            CopilotEventType.SCHEDULE_CONFIG_ANSWERED,
            CopilotEventType.BUSINESS_INTERACTION,
            CopilotEventType.FILE_ARTIFACT);

    private final String taskId;
    private final CopilotTaskOwner owner;
    private final String ownerNode;
    private final Tuning tuning;

    /**
     * seq starts equal to this value and is pre-incremented, so with seedSeq 41 the first accepted
     * frame gets 42.
     */
    private final long seedSeq;
    private long seq;
    /**
     * Highest round number ever opened; it only grows and is not reset when the folder is
     * replaced.
     */
    private int currentRoundNo;

    /**
     * Null until the first beginRoundLocked; while null, accept only counts frames in
     * unfoldedFrames and never produces a checkpoint.
     */
    private CopilotRoundFolder folder;
    /**
     * Checkpoint baseline: these four fields are reset together by takeCheckpointLocked and
     * beginRoundLocked, and the thresholds in checkpointIfDueLocked are measured against them.
     */
    private long lastCheckpointAt;
    private int lastCheckpointBytes;
    private int framesSinceCheckpoint;
    /**
     * Artifact count at the last snapshot; a folder count above it means new artifacts still need
     * persisting.
     */
    private int artifactsWritten;
    /**
     * Broadcast window state: time and block of the last frame actually sent, plus at most one
     * held-back frame.
     */
    private long lastBroadcastAt;
    private String lastBroadcastBlockId;
    private CopilotEventDto pendingBroadcast;
    /**
     * Read by the registry's LRU eviction to judge idleness.
     */
    private long lastTouchAt;
    /**
     * Set once the active round reaches a terminal or interrupted state, and cleared by
     * beginRoundLocked.
     */
    private boolean terminated;

    /** 无绑定 round 的帧计数（未启用轮 / 未收到 user_message）。 */
    private int unfoldedFrames;

    public CopilotStreamSession(String taskId, long seedSeq, int seedRoundNo, CopilotTaskOwner owner, String ownerNode,
                                Tuning tuning) {
        this.taskId = taskId;
        this.seedSeq = seedSeq;
        this.seq = seedSeq;
        // A negative seed clamps to 0, e.g. -1 becomes 0, so the first beginRoundLocked yields
        // round 1.
        this.currentRoundNo = Math.max(0, seedRoundNo);
        this.owner = owner;
        this.ownerNode = ownerNode;
        this.tuning = tuning;
        this.lastTouchAt = System.currentTimeMillis();
    }

    /** 归并/checkpoint 调优参数快照（创建时固化）。 */
    public record Tuning(int checkpointIntervalFrames, long checkpointIntervalMs,
                         int checkpointMinDeltaBytes, long coalesceIntervalMs) {}

    /** {@link #accept} 的结果：分配好的 seq、可选的待落库快照、是否有新产物、是否刚到终态、本帧对外广播计划。 */
    public record Accepted(long seq, RoundSnapshot checkpoint, boolean artifactsDirty,
                           boolean terminal, List<CopilotEventDto> outbound) {}

    // ======================== 热路径 ========================

    /**
     * 分配 seq、把帧写进活动轮、决定是否产出一份待落库 checkpoint。
     * 调用方负责 {@code synchronized}。
     *
     * @return seq、(可null) checkpoint 快照、新增产物标志、终态标志、outbound 对外广播计划
     */
    public Accepted accept(CopilotEventDto evt, long now) {
        // seq is assigned before folding so every frame, including unfolded ones, gets a unique
        // increasing number.
        long assigned = ++seq;
        evt.setSeq(assigned);
        this.lastTouchAt = now;

        RoundSnapshot checkpoint = null;
        boolean artifactsDirty = false;
        boolean terminal = false;
        if (folder != null) {
            folder.apply(evt);
            framesSinceCheckpoint++;
            // This is computed before any checkpoint below updates artifactsWritten, so it still
            // reports artifacts added by this very frame when the frame also triggers a snapshot.
            artifactsDirty = folder.artifactCount() > artifactsWritten;
            CopilotEventType t = evt.getEventType();
            // 终态时无论帧类型都立即出快照；terminal 只在首次进入终态时为 true。
            boolean termNow = folder.isTerminal();
            // Example: the first terminal frame yields terminal=true; any later frame in the same
            // round still sees isTerminal but terminated is already true, so terminal=false.
            terminal = termNow && !terminated;
            if (termNow) {
                terminated = true;
                checkpoint = takeCheckpointLocked(now);
            } else if (t == null || CHECKPOINT_TYPES.contains(t)) {
                checkpoint = takeCheckpointLocked(now);
            } else {
                // 其余帧：阈值型归并。
                checkpoint = checkpointIfDueLocked(now);
            }
        } else {
            // Without a round the frame is only counted, but it is still numbered and broadcast
            // below.
            unfoldedFrames++;
        }

        // Broadcast planning runs for every frame, whether or not a round is active.
        List<CopilotEventDto> outbound = planBroadcastLocked(evt, now);
        return new Accepted(assigned, checkpoint, artifactsDirty, terminal, outbound);
    }

    /** 开启新一轮（收到 user_message 时调用）。 */
    public int beginRoundLocked(String roundId, String input) {
        // Example: seeded from persisted max round 3, this returns 4.
        int roundNo = ++currentRoundNo;
        CopilotRoundFolder next = new CopilotRoundFolder(taskId, roundId, roundNo);
        next.setOwnerNode(ownerNode);
        next.setInput(input);
        this.folder = next;
        // The baseline includes the input's characters, so the first threshold delta counts only
        // content added after the round opened.
        this.lastCheckpointAt = System.currentTimeMillis();
        this.lastCheckpointBytes = next.getContentChars();
        this.framesSinceCheckpoint = 0;
        this.artifactsWritten = 0;
        this.terminated = false;
        return roundNo;
    }

    /**
     * 若当前轮已开启但未到终态，按给定说明标记为 interrupted。
     *
     * @return 被关闭轮的快照（供落库 terminal）；无可关闭轮返 null
     */
    public RoundSnapshot closeDanglingRoundLocked(String note) {
        // Only a non-terminal round is closed; the returned snapshot does not advance the
        // checkpoint baseline.
        if (folder != null && !folder.isTerminal()) {
            folder.markInterrupted("interrupted", note);
            terminated = true;
            return folder.snapshot();
        }
        return null;
    }

    /** 达阈值则出一份全量 checkpoint，否则返 null（只在内存累积）。 */
    private RoundSnapshot checkpointIfDueLocked(long now) {
        if (folder == null) {
            return null;
        }
        int bytes = folder.getContentChars();
        int delta = bytes - lastCheckpointBytes;
        // With no new content since the last snapshot, no threshold checkpoint is produced even if
        // the frame or time limits have passed.
        if (delta <= 0) {
            return null;
        }
        // Any one limit suffices. Example: limits of 20 frames, 500 ms and 200 chars; 5 frames,
        // 120 ms and a delta of 250 is due.
        boolean due = framesSinceCheckpoint >= tuning.checkpointIntervalFrames()
                || (now - lastCheckpointAt) >= tuning.checkpointIntervalMs()
                || delta >= tuning.checkpointMinDeltaBytes();
        return due ? takeCheckpointLocked(now) : null;
    }

    /**
     * Requires a non-null folder; both callers check for it first.
     */
    private RoundSnapshot takeCheckpointLocked(long now) {
        RoundSnapshot snap = folder.snapshot();
        this.lastCheckpointAt = now;
        this.lastCheckpointBytes = folder.getContentChars();
        this.framesSinceCheckpoint = 0;
        this.artifactsWritten = folder.artifactCount();
        return snap;
    }

    /** 强制出一份 checkpoint（无活动轮返 null）。 */
    public RoundSnapshot checkpointNowLocked(long now) {
        return folder == null ? null : takeCheckpointLocked(now);
    }

    // ======================== 合帧广播 ========================

    /**
     * 计划本帧的对外广播：高频同块帧在归并窗口内挂起，其余帧立即下发并补发挂起帧。
     */
    private List<CopilotEventDto> planBroadcastLocked(CopilotEventDto evt, long now) {
        long interval = tuning.coalesceIntervalMs();
        String blockId = evt.getBlockId();
        // A frame is held back only when coalescing is enabled (interval > 0), it has a block id
        // equal to the last sent block, and its type is a high-frequency one.
        boolean coalesceable = interval > 0
                && blockId != null
                && blockId.equals(lastBroadcastBlockId)
                && COALESCED_TYPES.contains(evt.getEventType());
        // The window is measured from the last real send, not the last held frame. Example:
        // interval 100, last send at 1000; a frame at 1050 is held, and one at 1120 is sent.
        if (coalesceable && (now - lastBroadcastAt) < interval) {
            // 期内：最新一帧替换挂起帧（只保留区块最终态）。
            pendingBroadcast = evt;
            return List.of();
        }
        List<CopilotEventDto> out;
        if (pendingBroadcast == null) {
            markBroadcastLocked(evt, now);
            out = List.of(evt);
        } else {
            // 挂起帧与当前帧同块 → 只下发当前帧（即更新的那条）；不同块 → 先旧后新保序。
            CopilotEventDto pending = pendingBroadcast;
            pendingBroadcast = null;
            markBroadcastLocked(evt, now);
            // A held frame is dropped when the current frame is from the same block, because the
            // current frame supersedes it.
            out = sameBlock(pending, evt) ? List.of(evt) : List.of(pending, evt);
        }
        return out;
    }

    private void markBroadcastLocked(CopilotEventDto evt, long now) {
        this.lastBroadcastAt = now;
        this.lastBroadcastBlockId = evt.getBlockId();
    }

    /**
     * 若挂起帧已到广播窗口，清空并返回供调用方广播（持锁）。
     *
     * @return 待补发的挂起事件；无则 null
     */
    public CopilotEventDto pollPendingBroadcastLocked(long now) {
        // A pending frame exists only when the interval is positive, so this check never releases
        // a frame under a zero interval.
        if (pendingBroadcast != null && (now - lastBroadcastAt) >= tuning.coalesceIntervalMs()) {
            CopilotEventDto pending = pendingBroadcast;
            pendingBroadcast = null;
            // Releasing counts as a send, so the next window restarts from now.
            markBroadcastLocked(pending, now);
            return pending;
        }
        return null;
    }

    private static boolean sameBlock(CopilotEventDto a, CopilotEventDto b) {
        String ba = a.getBlockId();
        // A null block id never matches, so such frames are never merged.
        return ba != null && ba.equals(b.getBlockId());
    }

    // ======================== 查询 / 元信息 ========================

    public String taskId() { return taskId; }

    public CopilotTaskOwner owner() { return owner; }

    public String ownerNode() { return ownerNode; }

    public long seedSeq() { return seedSeq; }

    public long seqLocked() { return seq; }

    public CopilotRoundFolder folderLocked() { return folder; }

    /**
     * This is 0 when there is no folder, unlike currentRoundNoLocked, which keeps the highest
     * number ever opened.
     */
    public int roundNoLocked() { return folder == null ? 0 : folder.getRoundNo(); }

    /** 当前单调轮序号（已开/曾开过的最大轮号）；初值来自持久层的最大轮号。 */
    public int currentRoundNoLocked() { return currentRoundNo; }

    public String roundIdLocked() { return folder == null ? null : folder.getRoundId(); }

    public boolean isTerminatedLocked() { return terminated; }

    public int unfoldedFramesLocked() { return unfoldedFrames; }

    public long lastTouchAtLocked() { return lastTouchAt; }

    public void touchLocked(long now) { this.lastTouchAt = now; }

    /** 当前轮已落终态（或尚未开轮）——可安全回收（不驱逐跑中的轮）。 */
    public boolean isRecyclableLocked() { return terminated || folder == null; }
}
