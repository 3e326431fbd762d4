/*
 * Persists Copilot conversation rounds and their file artifacts through MyBatis-Plus mappers and
 * reads them back for replay. A caller inserts a placeholder row when a round starts, then calls
 * upsertRound with a RoundSnapshot as the round progresses or ends. That call serializes the
 * blocks, shrinking them past a byte cap, writes the round row keyed by round_key, and can also
 * upsert artifact rows by storage_id. Updates to an existing row are limited to the matching
 * owner_node, and markInterrupted closes rounds that are still running. Every public method
 * returns 0, false, null or an empty list on bad input or database failure instead of throwing.
 */
package com.telletro.infra.harness.copilot.persist;

import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.entity.CopilotTaskArtifactEntity;
import com.telletro.infra.harness.copilot.entity.CopilotTaskRoundEntity;
import com.telletro.infra.harness.copilot.mapper.CopilotTaskArtifactMapper;
import com.telletro.infra.harness.copilot.mapper.CopilotTaskEventMapper;
import com.telletro.infra.harness.copilot.mapper.CopilotTaskRoundMapper;
import com.telletro.infra.harness.copilot.round.RoundArtifact;
import com.telletro.infra.harness.copilot.round.RoundBlock;
import com.telletro.infra.harness.copilot.round.RoundSnapshot;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * Copilot 轮次持久化服务 —— 占位 / 快照落库 / 轮次收口 / 回放读取。
 *
 * <p>职责：把内存轮次（经 {@link RoundSnapshot} 解耦）按
 * {@code task_id + round_no} 落到 {@code copilot_task_round}（一轮一条），并逐产物回填
 * {@code copilot_task_artifact}；同时供回放读取（分页摘要、单轮详情）。</p>
 *
 * <h3>幂等与多节点安全</h3>
 * 落库以 {@code round_key = roundKey(taskId, roundNo)} 定位：
 * <ul>
 *   <li><b>占位</b>：{@link #insertPlaceholder} 插入占位行，唯一键冲突视为已存在；</li>
 *   <li><b>快照</b>：{@link #upsertRound} 按 round_key 决定插入或整行更新；</li>
 *   <li><b>抢占</b>：同 {@code round_key} 并发插入冲突 → 改更新，更新时外加
 *       {@code owner_node} 条件，防多节点互相覆盖；更新未命中行只记日志，静默跳过。</li>
 * </ul>
 *
 * <h3>归属</h3>
 * {@link CopilotTaskOwner} 由上层传入，透传到落库行；归属不完整时仍照常落库，仅记告警。
 */
@Service
public class CopilotRoundPersistService {

    private static final Logger log = LoggerFactory.getLogger(CopilotRoundPersistService.class);

    @Autowired private CopilotTaskRoundMapper     roundMapper;
    @Autowired private CopilotTaskArtifactMapper  artifactMapper;
    /**
     * Only read by maxSeq. isReady does not check it, and maxOf returns 0 when it is null.
     */
    @Autowired private CopilotTaskEventMapper     eventMapper;
    /**
     * Serializes blocks, plan items and context usage in toEntity and toBlocksJson; its exceptions
     * are caught by upsertRound.
     */
    @Autowired private ObjectMapper               objectMapper;

    /**
     * 单轮 blocks 快照体积上限（字节，默认 1 MiB）。超限时按比例收缩命中的长文本字段
     * （{@link #shrink}），并把截断标记写入块的 {@code contentState}。
     */
    @Value("${copilot.round.snapshot-max-bytes:1048576}")
    private int snapshotMaxBytes = 1024 * 1024;

    /** mapper 是否已注入（持久化可用标志）。 */
    public boolean isReady() {
        // Nearly every public method checks this first. When it is false they return their neutral
        // value (0, false, null or an empty list) without touching the database.
        return roundMapper != null && artifactMapper != null;
    }

    // ==================== seq 播种 ====================

    /**
     * 该任务至今已持久化的<b>最大 seq</b>，取「{@code copilot_task_round.seq_to} 最大值」与
     * 「{@code copilot_task_event.seq} 最大值」两者的较大者；读取失败的一侧按 0 计。
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public long maxSeq(String taskId) {
        if (taskId == null || taskId.isEmpty()) return 0L;
        // Both queries alias their aggregate as max_seq because maxOf reads only that key.
        // Example: if rounds reach seq_to 120 and events reach seq 135, the result is 135. If the
        // event query throws, that side counts as 0 and the result falls to 120.
        long fromRounds = maxOf(roundMapper,
                new QueryWrapper<CopilotTaskRoundEntity>().select("MAX(seq_to) AS max_seq")
                        .eq("task_id", taskId), "round.seq_to", taskId);
        // The event query is built as a raw QueryWrapper with casts so it type-checks against
        // eventMapper in maxOf's generic signature. The SQL is the same MAX filtered on task_id.
        long fromEvents = maxOf(eventMapper,
                (QueryWrapper) ((QueryWrapper) new QueryWrapper().select("MAX(seq) AS max_seq"))
                        .eq("task_id", taskId), "event.seq", taskId);
        return Math.max(fromRounds, fromEvents);
    }

    /**
     * Runs one aggregate query and reads the max_seq column of its first row; every failure path
     * yields 0.
     */
    private <T> long maxOf(BaseMapper<T> mapper, QueryWrapper<T> wrapper, String what, String taskId) {
        // A missing mapper yields 0 rather than an exception, so maxSeq still runs when
        // eventMapper is not injected.
        if (mapper == null) return 0L;
        try {
            // selectMaps returns one map per result row. An aggregate without GROUP BY gives at
            // most one row, so only the first is read.
            List<Map<String, Object>> rows = mapper.selectMaps(wrapper);
            if (rows == null || rows.isEmpty()) return 0L;
            // When no rows match the task, MAX gives SQL NULL, which is not a Number, so the
            // result is 0. Any numeric type the driver returns is narrowed through longValue.
            Object v = rows.get(0).get("max_seq");
            return v instanceof Number n ? n.longValue() : 0L;
        } catch (Exception e) {
            // Failures are logged and turned into 0, so a caller seeding from this value may get a
            // lower number than what is actually stored.
            log.warn("[CopilotRound] 读取 {} 失败，seq 播种可能偏低: taskId={}, error={}", what, taskId, e.getMessage());
            return 0L;
        }
    }

    /** 同任务下的下一个 round_no（max(round_no)+1）；首轮返回 1。仅读，不消耗序号。 */
    public int nextRoundNo(String taskId) {
        long max = maxRoundNo(taskId);
        // Example: if rounds 1 to 3 exist, max is 3 and the result is 4; with no rounds the result
        // is 0 + 1 = 1. The cap keeps the int cast from wrapping. Two concurrent readers get the
        // same number, since nothing is reserved.
        return (int) Math.min(max + 1L, Integer.MAX_VALUE);
    }

    /** 同任务下已用的最大 round_no（无轮次时返回 0）。 */
    public int maxRoundNo(String taskId) {
        if (taskId == null || taskId.isEmpty()) return 0;
        // The round_no aggregate is aliased max_seq only so that maxOf can read it with its fixed
        // key.
        long max = maxOf(roundMapper,
                new QueryWrapper<CopilotTaskRoundEntity>().select("MAX(round_no) AS max_seq")
                        .eq("task_id", taskId), "round.round_no", taskId);
        // Clamps into 0..Integer.MAX_VALUE before the cast, so a negative stored value reports 0
        // and a huge one cannot overflow.
        return (int) Math.min(Math.max(max, 0L), Integer.MAX_VALUE);
    }

    /**
     * 同任务已持久化的轮次总数（含占位行）。未就绪或查询失败降级返回 0。
     */
    public long countRounds(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) return 0L;
        try {
            // The count covers placeholder rows written by insertPlaceholder too, since it filters
            // only on task_id.
            Long n = roundMapper.selectCount(new LambdaQueryWrapper<CopilotTaskRoundEntity>()
                    .eq(CopilotTaskRoundEntity::getTaskId, taskId));
            return n == null ? 0L : n;
        } catch (Exception e) {
            log.warn("[CopilotRound] 统计轮数失败: taskId={}, error={}", taskId, e.getMessage());
            return 0L;
        }
    }

    /**
     * 同任务轮次按 {@code round_no} 倒序分页查询（offset 小于 0 按 0 处理）。
     * 未就绪、{@code limit <= 0} 或查询失败时返回空列表。
     */
    public List<CopilotTaskRoundEntity> listRoundsDesc(String taskId, int offset, int limit) {
        if (!isReady() || taskId == null || taskId.isEmpty() || limit <= 0) return List.of();
        try {
            // Rows come newest first by round_no, paged with the LIMIT offset, count form.
            // Example: with rounds 1 to 50, offset 20 and limit 10 return round_no 30 down to 21.
            return roundMapper.selectList(new LambdaQueryWrapper<CopilotTaskRoundEntity>()
                    .eq(CopilotTaskRoundEntity::getTaskId, taskId)
                    .orderByDesc(CopilotTaskRoundEntity::getRoundNo)
                    .last("LIMIT " + Math.max(0, offset) + ", " + limit));
        } catch (Exception e) {
            log.warn("[CopilotRound] 轮次分页查询失败: taskId={}, offset={}, limit={}, error={}",
                    taskId, offset, limit, e.getMessage());
            return List.of();
        }
    }

    /** 单轮详情：按 round_key 取整行；未就绪、参数无效或查询失败时返回 null。 */
    public CopilotTaskRoundEntity loadRound(String taskId, int roundNo) {
        // Round numbers start at 1, so a zero or negative roundNo returns null without a query.
        if (!isReady() || taskId == null || taskId.isEmpty() || roundNo <= 0) return null;
        try {
            // Uses the same key that insertPlaceholder and upsertRound write, so the returned row
            // may still be a placeholder whose blocks and final answer are not yet filled.
            return selectByRoundKey(CopilotTaskRoundEntity.roundKey(taskId, roundNo));
        } catch (Exception e) {
            log.warn("[CopilotRound] 单轮查询失败: taskId={}, roundNo={}, error={}", taskId, roundNo, e.getMessage());
            return null;
        }
    }

    /**
     * <b>按 storageId 反查其归属任务</b>：经 {@code copilot_task_artifact.storage_id} 取该产物行的 {@code task_id}。
     *
     * @param storageId 产物唯一标识
     * @return 归属任务 id；无命中、未就绪或查询失败 → null
     */
    public String findTaskIdByArtifact(String storageId) {
        // Uses isBlank rather than isEmpty, so a whitespace-only id also returns null.
        if (!isReady() || storageId == null || storageId.isBlank()) return null;
        try {
            // If several artifact rows share the storageId, the one with the lowest id decides the
            // task.
            CopilotTaskArtifactEntity a = selectArtifact(storageId);
            return a == null ? null : a.getTaskId();
        } catch (Exception e) {
            log.warn("[CopilotRound] 产物归属反查失败: storageId={}, error={}", storageId, e.getMessage());
            return null;
        }
    }

    // ==================== 写入（占位 / 收口） ====================

    /** 按 round_key 取单行（取 id 最小的一条，避免多行时 selectOne 抛异常）。 */
    private CopilotTaskRoundEntity selectByRoundKey(String roundKey) {
        // Uses selectList with LIMIT 1 rather than selectOne, so duplicate rows under one
        // round_key never raise an error. The oldest row by id is returned, and upsertRound
        // updates that row.
        List<CopilotTaskRoundEntity> rows = roundMapper.selectList(
                new LambdaQueryWrapper<CopilotTaskRoundEntity>()
                        .eq(CopilotTaskRoundEntity::getRoundKey, roundKey)
                        .orderByAsc(CopilotTaskRoundEntity::getId)
                        .last("LIMIT 1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * <b>占位落库（轮开始）</b>：插入带 input 等基本信息的占位行（trace_state=full、origin=live）。
     * 唯一键冲突 → 已存在，跳过并返回 false；其它失败同样返回 false。
     *
     * @param ownerNode 归属节点 id
     * @return true 表示本次插入成功
     */
    public boolean insertPlaceholder(String taskId, int roundNo, String roundId, String input,
                                     String status, String ownerNode, CopilotTaskOwner owner) {
        // Missing setup or a missing taskId return the same false as a duplicate.
        if (!isReady() || taskId == null || taskId.isEmpty()) return false;
        try {
            CopilotTaskRoundEntity row = new CopilotTaskRoundEntity();
            row.setRoundKey(CopilotTaskRoundEntity.roundKey(taskId, roundNo));
            row.setTaskId(taskId);
            row.setRoundNo(roundNo);
            row.setRoundId(roundId);
            row.setInput(input);
            row.setStatus(status);
            // Placeholder rows start with full trace state, live origin and payload version 1.
            // startedAt comes from this node's clock, while upsertRound supplies it from the
            // snapshot's createdAt.
            row.setTraceState("full");
            row.setOrigin("live");
            row.setPayloadVersion(1);
            // updateOwned and markInterrupted later match on this owner node. A row inserted with
            // a blank ownerNode is matched only by callers whose ownerNode is also blank.
            row.setOwnerNode(ownerNode);
            row.setStartedAt(new Date());
            applyOwner(row, owner);
            roundMapper.insert(row);
            return true;
        } catch (DuplicateKeyException dup) {
            log.debug("[CopilotRound] 占位行已存在，跳过: taskId={}, roundNo={}", taskId, roundNo);
            return false;
        } catch (Exception e) {
            log.warn("[CopilotRound] 占位行写入失败，本轮用户输入暂无持久副本: taskId={}, roundNo={}, error={}",
                    taskId, roundNo, e.getMessage());
            return false;
        }
    }

    /**
     * 整轮落库 / 更新：按 {@code round_key} 决定 insert 或 update。
     * 写入 blocks 快照（超长时收缩）、{@code planItems}、{@code contextUsage}、{@code finalAnswer} 等字段；
     * 更新带 {@code owner_node} 条件，插入冲突改为更新。{@code includeArtifacts} 为 true 时一并回填产物归属。
     *
     * @return true 已写入（含更新未命中）；false 跳过/失败
     */
    public boolean upsertRound(RoundSnapshot snapshot, CopilotTaskOwner owner, boolean includeArtifacts) {
        // A snapshot without a taskId is skipped. roundNo is not validated here, so round_key is
        // built from whatever number the snapshot carries.
        if (!isReady() || snapshot == null || snapshot.getTaskId() == null) return false;
        String taskId = snapshot.getTaskId();
        int roundNo = snapshot.getRoundNo();
        String roundKey = CopilotTaskRoundEntity.roundKey(taskId, roundNo);
        try {
            // The entity is built before any lookup, so a serialization failure in toEntity aborts
            // the whole write and lands in the outer catch.
            CopilotTaskRoundEntity row = toEntity(snapshot, owner);
            // The read and the insert are separate statements. Another node can insert in between,
            // and the inner DuplicateKeyException handler absorbs that case.
            CopilotTaskRoundEntity existing = selectByRoundKey(roundKey);
            if (existing == null) {
                try {
                    roundMapper.insert(row);          // 首次落库
                } catch (DuplicateKeyException conflicted) {
                    // 并发写：另一方刚 insert → 改更新；唯一键保证仅一胜
                    CopilotTaskRoundEntity winner = selectByRoundKey(roundKey);
                    // If the conflicting row cannot be read back, the original exception is
                    // rethrown and the outer catch returns false.
                    if (winner == null) throw conflicted;
                    // The other writer's row is updated only if this snapshot's ownerNode matches
                    // it. Otherwise updateOwned logs a miss and the method still returns true.
                    updateOwned(row, winner.getId(), snapshot.getOwnerNode());
                }
            } else {
                updateOwned(row, existing.getId(), snapshot.getOwnerNode());
            }
            // Artifacts are written only after the round write got through. upsertArtifacts
            // swallows its per-item errors, so they never turn the result into false.
            if (includeArtifacts) upsertArtifacts(snapshot, owner); // 按需回填产物归属
            return true;
        } catch (Exception e) {
            log.warn("[CopilotRound] 快照落库失败: taskId={}, roundNo={}, status={}, error={}",
                    taskId, roundNo, snapshot.getStatus(), e.getMessage());
            return false;
        }
    }

    /** 已存在行的更新（带 owner_node 条件，防多节点覆盖）。 */
    private void updateOwned(CopilotTaskRoundEntity row, Long id, String ownerNode) {
        // The id is set on the entity as well as used in the wrapper, so the entity carries the
        // target row's id.
        row.setId(id);
        var wrapper = new LambdaUpdateWrapper<CopilotTaskRoundEntity>()
                .eq(CopilotTaskRoundEntity::getId, id);
        // Example: for a row written by node-a, a snapshot from node-a matches and one from node-b
        // matches zero rows. A blank ownerNode matches only rows whose owner_node is NULL or
        // empty, so unowned writers cannot overwrite owned rows.
        if (ownerNode != null && !ownerNode.isBlank()) {
            wrapper.eq(CopilotTaskRoundEntity::getOwnerNode, ownerNode);    // 同节点才可更新
        } else {
            wrapper.and(w -> w.isNull(CopilotTaskRoundEntity::getOwnerNode)
                    .or().eq(CopilotTaskRoundEntity::getOwnerNode, ""));
        }
        // 仅按 id + owner_node 条件更新
        int rows = roundMapper.update(row, wrapper);
        // A zero-row update is logged at info rather than thrown, so a lost ownership race or a
        // deleted row never makes upsertRound fail.
        if (rows == 0) {
            log.info("[CopilotRound] 快照更新未命中（已被其它节点接管或行已删除）: id={}, ownerNode={}", id, ownerNode);
        }
    }

    /**
     * <b>轮次收口为中断</b>：把本任务仍处于 {@code running} 的轮次
     * 收口为 {@code interrupted}、{@code trace_state=interrupted}，并写入结束时间与 {@code trace_note}。
     *
     * <p>已收口（非 running）的行不受影响，天然幂等。</p>
     *
     * @param taskId    任务 id
     * @param ownerNode 归属节点；非空则只动该节点的行，空则只动 owner_node 为空的行
     * @param note      中断原因（截断后写入 {@code trace_note}）
     * @return 收口行数；失败返回 0
     */
    public int markInterrupted(String taskId, String ownerNode, String note) {
        if (!isReady() || taskId == null || taskId.isEmpty()) return 0;
        try {
            // One timestamp fills both ended_at and update_time, so they are identical for every
            // row closed in this call.
            Date now = new Date();
            // update(null, wrapper) below uses only these SET clauses, so columns not listed here,
            // such as blocks and the final answer, keep their stored values.
            var wrapper = new LambdaUpdateWrapper<CopilotTaskRoundEntity>()
                    .set(CopilotTaskRoundEntity::getStatus,     "interrupted")
                    .set(CopilotTaskRoundEntity::getTraceState, "interrupted")
                    .set(CopilotTaskRoundEntity::getTraceNote,  clip(note, 512))
                    .set(CopilotTaskRoundEntity::getEndedAt,    now)
                    .set(CopilotTaskRoundEntity::getUpdateTime, now)
                    .eq(CopilotTaskRoundEntity::getTaskId, taskId)
                    .eq(CopilotTaskRoundEntity::getStatus, "running");   // 仅收口仍在跑的轮
            // Example: node-a passing its own id closes only its own running rounds and leaves
            // node-b's running rounds untouched.
            if (ownerNode != null && !ownerNode.isBlank()) {
                wrapper.eq(CopilotTaskRoundEntity::getOwnerNode, ownerNode);   // 多节点：只动本节点行
            } else {
                // ownerNode 缺失（null / 空串）→ 拼 (owner_node IS NULL OR owner_node = '')，与 updateOwned 口径一致
                wrapper.and(w -> w.isNull(CopilotTaskRoundEntity::getOwnerNode)
                        .or().eq(CopilotTaskRoundEntity::getOwnerNode, ""));
            }
            // The running-status filter makes a repeat call match nothing: if the first call
            // returns 2, the next returns 0.
            int rows = roundMapper.update(null, wrapper);
            if (rows > 0) {
                // The log prints the full note, while the column receives the version clipped to
                // 512 characters plus the clip suffix.
                log.info("[CopilotRound] 轮次收口为中断: taskId={}, 行数={}, note={}", taskId, rows, note);
            }
            return rows;
        } catch (Exception e) {
            log.warn("[CopilotRound] markInterrupted 失败: taskId={}, error={}", taskId, e.getMessage());
            return 0;
        }
    }

    /**
     * <b>产物归属回填</b>：把本轮产物清单按 {@code storage_id} upsert 入 {@code copilot_task_artifact}。
     *
     * <p>已存在（同 storage_id）→ 按 id 更新；缺失 → 插入，插入冲突改为更新。
     * 无 storageId 的条目跳过；单条失败只记日志，不影响其余条目。</p>
     */
    public void upsertArtifacts(RoundSnapshot snapshot, CopilotTaskOwner owner) {
        // Requires a non-null snapshot, because this line sits outside the try and a null would
        // throw to the caller. It also needs artifactMapper; the only isReady check guarding it is
        // in upsertRound.
        List<RoundArtifact> artifacts = snapshot.getArtifacts();
        if (artifacts == null || artifacts.isEmpty()) return;

        for (RoundArtifact a : artifacts) {
            // An artifact without a storage_id has no key to upsert on and is skipped.
            if (a == null || a.getStorageId() == null || a.getStorageId().isBlank()) continue;
            try {
                CopilotTaskArtifactEntity existing = selectArtifact(a.getStorageId());
                // The row takes its task and round from the snapshot, so an update reassigns an
                // existing storage_id to this round.
                CopilotTaskArtifactEntity row = toEntity(snapshot, a, owner);
                if (existing == null) {
                    try {
                        artifactMapper.insert(row);
                    } catch (DuplicateKeyException conflicted) {
                        // 唯一键兜底：并发插入另一方已落，改为按其 id 更新。
                        CopilotTaskArtifactEntity winner = selectArtifact(a.getStorageId());
                        if (winner == null) throw conflicted;
                        row.setId(winner.getId());
                        artifactMapper.updateById(row);
                    }
                } else {
                    row.setId(existing.getId());
                    artifactMapper.updateById(row);   // 已存在 → 刷新归属与轮次来源
                }
            } catch (Exception e) {
                log.warn("[CopilotRound] 产物归属写入失败: storageId={}, taskId={}, error={}",
                        a.getStorageId(), snapshot.getTaskId(), e.getMessage());
            }
        }
    }

    private CopilotTaskArtifactEntity selectArtifact(String storageId) {
        // Lowest id first, as in selectByRoundKey, so repeated lookups for one storageId resolve
        // to the same row.
        List<CopilotTaskArtifactEntity> rows = artifactMapper.selectList(
                new LambdaQueryWrapper<CopilotTaskArtifactEntity>()
                        .eq(CopilotTaskArtifactEntity::getStorageId, storageId)
                        .orderByAsc(CopilotTaskArtifactEntity::getId)
                        .last("LIMIT 1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ==================== 清理（任务删除联动） ====================

    /** 删除指定任务的全部产物归属行与轮次行，返回删除的轮次行数。 */
    public int deleteByTask(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) return 0;
        try {
            // Artifact rows are removed before round rows. The return value counts only rounds,
            // and a failure in either delete reports 0.
            artifactMapper.delete(new LambdaQueryWrapper<CopilotTaskArtifactEntity>()
                    .eq(CopilotTaskArtifactEntity::getTaskId, taskId));
            return roundMapper.delete(new LambdaQueryWrapper<CopilotTaskRoundEntity>()
                    .eq(CopilotTaskRoundEntity::getTaskId, taskId));
        } catch (Exception e) {
            log.warn("[CopilotRound] deleteByTask 失败: taskId={}, error={}", taskId, e.getMessage());
            return 0;
        }
    }

    // ==================== 内部装配 / 序列化 ====================

    private CopilotTaskRoundEntity toEntity(RoundSnapshot s, CopilotTaskOwner owner) throws Exception {
        CopilotTaskRoundEntity e = new CopilotTaskRoundEntity();
        e.setRoundKey(CopilotTaskRoundEntity.roundKey(s.getTaskId(), s.getRoundNo()));
        e.setTaskId(s.getTaskId());
        e.setRoundNo(s.getRoundNo());
        e.setRoundId(s.getRoundId());
        e.setInput(s.getInput());
        // Serialization may shrink the snapshot's own block objects in place; see toBlocksJson.
        e.setBlocksJson(toBlocksJson(s.getBlocks()));
        // Empty plan items or context usage are stored as NULL, not as an empty JSON array or
        // object.
        e.setPlanItemsJson(s.getPlanItems() == null || s.getPlanItems().isEmpty()
                ? null : objectMapper.writeValueAsString(s.getPlanItems()));
        e.setContextUsageJson(s.getContextUsage() == null || s.getContextUsage().isEmpty()
                ? null : objectMapper.writeValueAsString(s.getContextUsage()));
        e.setFinalAnswer(s.getFinalAnswer());
        e.setStatus(s.getStatus());
        e.setTraceState(s.getTraceState());
        // Trace notes are held to 512 characters plus the clip suffix, the same limit
        // markInterrupted uses.
        e.setTraceNote(clip(s.getTraceNote(), 512));
        e.setSeqFrom(s.getSeqFrom());
        e.setSeqTo(s.getSeqTo());
        e.setOwnerNode(s.getOwnerNode());
        // A blank origin falls back to live, the value placeholders are inserted with.
        e.setOrigin(s.getOrigin() == null || s.getOrigin().isBlank() ? "live" : s.getOrigin());
        e.setPayloadVersion(s.getPayloadVersion());
        e.setFrameCount(s.getFrameCount());
        e.setStartedAt(toDate(s.getCreatedAt()));
        e.setEndedAt(toDate(s.getEndedAt()));
        // Elapsed time needs both timestamps. Example: createdAt 1000 and endedAt 4500 give 3500
        // ms, while a missing end leaves it null. toDate drops zero or negative millis, but this
        // subtraction does not.
        e.setElapsedMs(s.getCreatedAt() != null && s.getEndedAt() != null
                ? s.getEndedAt() - s.getCreatedAt() : null);
        applyOwner(e, owner);                // 归属透传
        return e;
    }

    private CopilotTaskArtifactEntity toEntity(RoundSnapshot s, RoundArtifact a, CopilotTaskOwner owner) {
        CopilotTaskArtifactEntity e = new CopilotTaskArtifactEntity();
        e.setStorageId(a.getStorageId());
        e.setTaskId(s.getTaskId());
        // Round number and id come from the snapshot, not the artifact, so the row records which
        // round last reported this storage_id.
        e.setRoundNo(s.getRoundNo());
        e.setRoundId(s.getRoundId());
        e.setBlockId(a.getBlockId());
        // 文件元数据入行：fileName/mimeType 超长截断，fileSize 原值直给。
        e.setFileName(clip(a.getFileName(), 512));
        e.setFileSize(a.getFileSize());
        e.setMimeType(clip(a.getMimeType(), 128));
        applyOwner(e, owner);                // 归属透传
        return e;
    }

    /**
     * 应用归属 —— orgId / operatorId 直传，userId 写 round/artifact 自有 {@code user_id} 列。
     * owner 为 null 时不做任何事；归属不完整时仍落库，仅记告警。
     */
    private void applyOwner(InfraBaseEntity e, CopilotTaskOwner owner) {
        // A null owner leaves orgId, operatorId and userId all unset on the new entity.
        if (owner == null) return;
        e.setOrgId(owner.orgId());
        e.setOperatorId(owner.operatorId());
        // userId lives on the two subclasses rather than on InfraBaseEntity, so each one is
        // matched by type. Any other entity type gets only org and operator.
        if (e instanceof CopilotTaskRoundEntity r) r.setUserId(owner.userId());
        else if (e instanceof CopilotTaskArtifactEntity a) a.setUserId(owner.userId());
        // An unresolvable owner is still written; this warning is the only record of it.
        if (!owner.isResolvable()) {
            log.warn("[CopilotRound] 轮次归属不完整（仍落库，鉴权走 copilot_task）: orgId={}, userId={}, operatorId={}",
                    owner.orgId(), owner.userId(), owner.operatorId());
        }
    }

    /**
     * 序列化 blocks 快照；超 {@link #snapshotMaxBytes} 时按比例收缩长文本后再序列化（最多 4 轮），
     * 返回最后一次序列化结果（即使仍超上限）。blocks 为空时返回 null。
     */
    private String toBlocksJson(List<RoundBlock> blocks) throws Exception {
        if (blocks == null || blocks.isEmpty()) return null;
        // Example with the default 1 MiB cap: a 2,000,000-byte snapshot gives factor 1048576 /
        // 2000000 × 0.9 ≈ 0.472, so a 10,000-char content string is cut to 4,718 chars. Each pass
        // recomputes the factor from the current size.
        String json = objectMapper.writeValueAsString(blocks);
        int pass = 0;
        // Stops as soon as the JSON fits, or after four passes even if it is still over the cap.
        // shrink changes the RoundBlock objects in the caller's list, so the snapshot itself ends
        // up truncated.
        while (pass < 4 && bytesOf(json) > snapshotMaxBytes) {
            double factor = (double) snapshotMaxBytes / bytesOf(json) * 0.9;
            for (RoundBlock b : blocks) shrink(b, factor);
            json = objectMapper.writeValueAsString(blocks);
            pass++;
        }
        return json;
    }

    /** 收缩时检查的长文本字段名（块本体、steps 与 calls 条目共用）。 */
    public static final java.util.List<String> LONG_TEXT_KEYS =
            java.util.List.of("content", "text", "extraText", "planThinking", "result", "output", "raw", "script", "outputDigest");

    /** 收缩单块内所有超过 200 字的长文本字段到 {@code factor} 比例（至少保留 200 字），有截断则把 contentState 标 truncated。 */
    @SuppressWarnings("unchecked")
    private void shrink(RoundBlock block, double factor) {
        boolean trimmed = false;
        // 块本体长文本字段。
        for (String key : LONG_TEXT_KEYS) {
            // Strings of 200 characters or fewer are never touched, and 200 is also the floor.
            // Example: a 300-char string at factor 0.47 would give 141, so it is cut to 200
            // instead.
            if (block.get(key) instanceof String s && s.length() > 200) {
                block.put(key, clip(s, Math.max(200, (int) (s.length() * factor))));
                trimmed = true;
            }
        }
        // 步骤：长文本字段 + args.raw，截断的步骤置 truncated。
        for (Map<String, Object> step : block.steps()) {
            for (String key : LONG_TEXT_KEYS) {
                if (step.get(key) instanceof String s && s.length() > 200) {
                    step.put(key, clip(s, Math.max(200, (int) (s.length() * factor))));
                    step.put("truncated", true);
                    trimmed = true;
                }
            }
            Object args = step.get("args");
            // args.raw is checked on its own because it sits one map deeper than the top-level
            // keys.
            if (args instanceof Map<?, ?> m && m.get("raw") instanceof String s && s.length() > 200) {
                ((Map<String, Object>) m).put("raw", clip(s, Math.max(200, (int) (s.length() * factor))));
                step.put("truncated", true);
                trimmed = true;
            }
        }
        // 块级调用台账 calls：长文本字段 + args.raw 同口径收缩。
        if (block.get("calls") instanceof java.util.List<?> ledger) {
            for (Object entry : ledger) {
                if (!(entry instanceof Map<?, ?>)) continue;
                Map<String, Object> c = (Map<String, Object>) entry;
                for (String key : LONG_TEXT_KEYS) {
                    if (c.get(key) instanceof String s && s.length() > 200) {
                        c.put(key, clip(s, Math.max(200, (int) (s.length() * factor))));
                        c.put("truncated", true);
                        trimmed = true;
                    }
                }
                if (c.get("args") instanceof Map<?, ?> am && am.get("raw") instanceof String s && s.length() > 200) {
                    ((Map<String, Object>) am).put("raw", clip(s, Math.max(200, (int) (s.length() * factor))));
                    c.put("truncated", true);
                    trimmed = true;
                }
            }
        }
        // contentState is set only when at least one field was actually cut. A pass that finds
        // nothing over 200 characters leaves the block unchanged.
        if (trimmed) block.put("contentState", "truncated");
    }

    private static int bytesOf(String json) {
        // Measures UTF-8 bytes, not characters. CJK text takes three bytes per character, so it
        // reaches the cap at about a third of the character count.
        return json == null ? 0 : json.getBytes(StandardCharsets.UTF_8).length;
    }

    private static String clip(String value, int maxChars) {
        if (value == null || value.length() <= maxChars) return value;
        // The result is maxChars characters plus a suffix naming the original length, so it is
        // longer than maxChars. Example: a 600-char value clipped at 512 becomes 512 chars
        // followed by a note giving 600.
        return value.substring(0, maxChars) + "…（已截断，共 " + value.length() + " 字）";
    }

    private static Date toDate(Long millis) {
        // Zero or negative millis count as absent, so such a value becomes NULL rather than a date
        // at the epoch.
        return millis == null || millis <= 0 ? null : Date.from(Instant.ofEpochMilli(millis));
    }
}
