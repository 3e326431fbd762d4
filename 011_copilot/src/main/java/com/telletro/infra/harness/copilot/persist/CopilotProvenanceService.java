/*
 * Records one snapshot per finished conversation round, queries the stored snapshots and deletes
 * them by task or by age. collect reads the round's snapshot on the calling thread and hands it to
 * a one-thread executor. doCollect then builds a versioned JSON payload from the snapshot's
 * blocks, security events, plan items and usage counters, trims it to the byte budget and inserts
 * one entity. Every query filters on both orgId and operatorId through ownedWrapper. Every public
 * method first checks isReady, so with no mapper or with the feature disabled, collection and
 * deletion do nothing and queries return empty results.
 */
package com.telletro.infra.harness.copilot.persist;

import cn.hutool.core.util.IdUtil;

import com.telletro.infra.harness.copilot.config.CopilotRoundProperties;
import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActConfig;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActResult;
import com.telletro.infra.harness.copilot.entity.CopilotProvenanceEntity;
import com.telletro.infra.harness.copilot.entity.CopilotSecurityEventEntity;
import com.telletro.infra.harness.copilot.enums.CopilotBlockType;
import com.telletro.infra.harness.copilot.mapper.CopilotProvenanceMapper;
import com.telletro.infra.harness.copilot.plan.CopilotPlanItemStore;
import com.telletro.infra.harness.copilot.round.RoundArtifact;
import com.telletro.infra.harness.copilot.round.RoundBlock;
import com.telletro.infra.harness.copilot.round.RoundSnapshot;
import com.telletro.infra.harness.copilot.session.CopilotContextUsageStore;
import com.telletro.infra.harness.copilot.stream.CopilotStreamSessionRegistry;
import com.telletro.infra.harness.toolkit.ToolReference;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * AI 运行结果 · 逐轮追溯链。
 *
 * 每完成一轮对话落一条「快照」，记录该轮的工具调用链、人工干预（steer / 确认）、计划与用量。
 *
 * <p>数据从本轮折叠态轨迹 {@link RoundBlock} 读取，按 (taskId, roundNo) 隔离。
 *
 * <p>不变式：
 * <ul>
 *   <li>非阻塞异步采集 —— 走独立单线程池，不拖慢响应；</li>
 *   <li>组织隔离 —— 查询强制 (orgId, operatorId)；</li>
 *   <li>payload 字段版本化 —— 见 {@link #PAYLOAD_VERSION}；超出字节预算时裁剪步骤输出摘要。</li>
 * </ul>
 */
@Slf4j
@Service
public class CopilotProvenanceService {

    /** payload 字段版本号。 */
    public static final int PAYLOAD_VERSION = 4;

    /**
     * Stored as the entity status: completed when result.isSuccess() is true, failed otherwise;
     * cancelled rounds never reach here.
     */
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_FAILED = "failed";
    /**
     * Values of the confirmation row's decision field; an unanswered block gets unanswered rather
     * than rejected.
     */
    static final String DECISION_APPROVED = "approved";
    static final String DECISION_REJECTED = "rejected";
    static final String DECISION_UNANSWERED = "unanswered";
    /**
     * Values of a step output's content_state; applyPayloadBudget writes the same truncated
     * literal.
     */
    static final String STATE_FULL = "full";
    static final String STATE_TRUNCATED = "truncated";
    /**
     * Keys are tried in list order and the first non-blank String value wins, so path beats
     * file_path and so on; path keys are checked before command keys.
     */
    private static final List<String> EVIDENCE_PATH_KEYS = List.of("path", "file_path", "file", "filename");
    private static final List<String> EVIDENCE_COMMAND_KEYS = List.of("command", "cmd");
    /**
     * Length limit for a command excerpt in step evidence; it is applied with cut, so no
     * truncation flag is set.
     */
    private static final int COMMAND_EVIDENCE_MAX_CHARS = 200;

    /** mapper 非必需：未装配持久层时整体降级为无操作（见 isReady）。 */
    @Autowired(required = false)
    private CopilotProvenanceMapper provenanceMapper;

    /** 安全事件查询：关联每个工具步骤命中了哪些安全信号（by toolCallId）。 */
    @Autowired private CopilotSecurityEventService securityEventService;

    /** 折叠态轨迹的来源（逐块投影，内存）。 */
    @Autowired private CopilotStreamSessionRegistry sessionRegistry;

    /** 计划 / 用量快照来源。 */
    @Autowired private CopilotPlanItemStore planItemStore;
    /**
     * Source of the cumulative token counts that buildUsage copies into the payload.
     */
    @Autowired private CopilotContextUsageStore contextUsageStore;
    @Autowired private ObjectMapper objectMapper;

    /**
     * Optional; only shutdown reads it, to get the drain timeout.
     */
    @Autowired(required = false) private CopilotRoundProperties roundProperties;

    /**
     * Set to false to make isReady false, which turns collection, queries, deletion and cleanup
     * into no-ops.
     */
    @Value("${copilot.provenance.enabled:true}")
    private boolean enabled;

    /** payload 字节预算：超预算时把各步骤 output 摘要裁到 200 字。 */
    @Value("${copilot.provenance.max-payload-bytes:262144}")
    private int maxPayloadBytes;

    /**
     * Per-step limit on the output snippet, applied when the toolchain is built and before any
     * budget trimming.
     */
    @Value("${copilot.provenance.output-snippet-max-chars:500}")
    private int outputSnippetMaxChars;

    /**
     * The final answer is cut to this many characters with no truncation marker.
     */
    @Value("${copilot.provenance.final-answer-max-chars:65536}")
    private int finalAnswerMaxChars;

    /** 保留天数：非正数表示永久保留；正数时定时任务删除超期记录。 */
    @Value("${copilot.provenance.retention-days:0}")
    private int retentionDays;

    /** 人工干预文本（steer/confirm）落库上限：超出时截断并标 truncated。 */
    @Value("${copilot.provenance.intervention-text-max-chars:1000}")
    private int interventionTextMaxChars;

    /** 独立单线程异步采集池：队列有界，满则丢弃本轮 provenance（不阻塞调用方）。 */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000),
            r -> { Thread t = new Thread(r, "copilot-provenance"); t.setDaemon(true); return t; },
            (r, e) -> log.warn("[Provenance] 采集队列已满，本轮溯源记录丢弃"));

    /**
     * Gate shared by every public method: collection needs both the enabled flag and a wired
     * mapper.
     */
    public boolean isReady() {
        return enabled && provenanceMapper != null;
    }

    // ==================== 采集 ====================

    /**
     * 非阻塞异步采集一轮可追溯链快照。
     * 快照在调用线程同步抓取；组装 + 落库在独立线程完成。
     * cancelled 不落。
     */
    public void collect(CopilotReActConfig config, CopilotReActResult result) {
        // Cancelled rounds, missing inputs and a disabled service return before a snapshot is
        // taken, so nothing is queued.
        if (!isReady() || config == null || result == null || result.isCancelled()) return;
        final String taskId = config.getTaskId();
        // 在调用线程同步抓取刚结束轮的折叠态快照，再交异步落库，避免异步线程取到下一轮的状态。
        // 取不到则 snapshot=null，doCollect 跳过该轮。
        final RoundSnapshot snapshot = sessionRegistry == null ? null : sessionRegistry.currentRoundSnapshot(taskId);
        // The executor has one thread and room for 1000 queued tasks; when the queue is full or
        // the executor has shut down, the rejection handler only logs, so the caller never blocks
        // or sees an exception.
        executor.submit(() -> {
            try {
                // Errors are caught inside the task because submit stores them in a Future that
                // nothing reads; without the catch a failed round would vanish without a log line.
                doCollect(config, result, snapshot);
            } catch (Exception e) {
                log.warn("[Provenance] 溯源采集失败（不影响任务）: taskId={}, error={}", taskId, e.getMessage());
            }
        });
    }

    // ==================== 查询（强制组织隔离） ====================

    public CopilotProvenanceEntity getByProvenanceId(String provenanceId, Long orgId, Long operatorId) {
        // A blank or missing id returns null without running a query.
        if (!isReady() || provenanceId == null || provenanceId.isBlank()) return null;
        // A null or zero org or operator counts as unowned, and the lookup is refused instead of
        // running a query without an owner.
        if (isUnowned(orgId) || isUnowned(operatorId)) return null;
        try {
            // LIMIT 1 keeps selectOne from getting more than one row.
            return provenanceMapper.selectOne(ownedWrapper(orgId, operatorId)
                    .eq(CopilotProvenanceEntity::getProvenanceId, provenanceId)
                    .last("LIMIT 1"));
        } catch (Exception e) {
            // Query errors are logged and mapped to null, so callers cannot tell a failure from a
            // missing record.
            log.warn("[Provenance] getByProvenanceId 失败: id={}, error={}", provenanceId, e.getMessage());
            return null;
        }
    }

    public List<CopilotProvenanceEntity> listByTask(String taskId, Long orgId, Long operatorId) {
        // Same guards as the single lookup: a blank task or an unowned caller gets an empty list.
        if (!isReady() || taskId == null || taskId.isBlank()) return List.of();
        if (isUnowned(orgId) || isUnowned(operatorId)) return List.of();
        try {
            // Rounds come back in ascending roundNo order.
            return provenanceMapper.selectList(ownedWrapper(orgId, operatorId)
                    .eq(CopilotProvenanceEntity::getTaskId, taskId)
                    .orderByAsc(CopilotProvenanceEntity::getRoundNo));
        } catch (Exception e) {
            log.warn("[Provenance] listByTask 失败: taskId={}, error={}", taskId, e.getMessage());
            return List.of();
        }
    }

    public List<CopilotProvenanceEntity> listPage(Long orgId, Long operatorId,
                                                  String taskId, String category,
                                                  int page, int size) {
        if (!isReady() || isUnowned(orgId) || isUnowned(operatorId)) return List.of();
        try {
            // Size is clamped to 1..500 and page is 1-based; for example page 3 with size 20 gives
            // LIMIT 20 OFFSET 40, while page 0 or a negative page gives offset 0 and size 0
            // becomes 1.
            int safeSize = Math.min(Math.max(size, 1), 500);
            int offset = Math.max(page - 1, 0) * safeSize;
            return provenanceMapper.selectList(ownedWrapper(orgId, operatorId)
                    .eq(taskId != null && !taskId.isBlank(), CopilotProvenanceEntity::getTaskId, taskId)
                    .eq(category != null && !category.isBlank(), CopilotProvenanceEntity::getCategory, category)
                    .orderByDesc(CopilotProvenanceEntity::getCreatedAt)
                    .last("LIMIT " + safeSize + " OFFSET " + offset));
        } catch (Exception e) {
            log.warn("[Provenance] listPage 失败: orgId={}, error={}", orgId, e.getMessage());
            return List.of();
        }
    }

    /** 删除整个任务的全部轮次溯源记录。 */
    public void deleteByTask(String taskId) {
        // Unlike the queries, this filters only by taskId, so every round of the task is removed
        // whatever its org or operator.
        if (!isReady() || taskId == null || taskId.isEmpty()) return;
        try {
            int deleted = provenanceMapper.delete(new LambdaQueryWrapper<CopilotProvenanceEntity>()
                    .eq(CopilotProvenanceEntity::getTaskId, taskId));
            // Logs only when rows were removed; errors are logged and swallowed.
            if (deleted > 0) {
                log.info("[Provenance] 删除任务溯源记录: taskId={}, rows={}", taskId, deleted);
            }
        } catch (Exception e) {
            log.warn("[Provenance] deleteByTask 失败: taskId={}, error={}", taskId, e.getMessage());
        }
    }

    // ==================== 采集实现 ====================

    private void doCollect(CopilotReActConfig config, CopilotReActResult result, RoundSnapshot snapshot) throws Exception {
        String taskId = config.getTaskId();
        // roundNo falls back to 0 without a snapshot, but an empty block list then returns early,
        // so the 0 only appears in the warning.
        int roundNo = snapshot == null ? 0 : snapshot.getRoundNo();
        List<RoundBlock> blocks = snapshot == null ? List.of() : snapshot.getBlocks();

        // 无快照或折叠态轨迹为空时跳过该轮（不伪造追溯链）。
        if (blocks.isEmpty()) {
            log.warn("[Provenance] 折叠态轨迹为空，跳过采集: taskId={}, round={}, traceState={}",
                    taskId, roundNo, snapshot == null ? "no-session" : snapshot.getTraceState());
            return;
        }

        // Security hits are grouped by toolCallId before the toolchain is built, because
        // buildToolchain attaches them to steps by that id.
        Map<String, List<String>> hitsByToolCall = collectSecurityHits(config, snapshot);

        // The toolchain list goes into the payload and also to applyPayloadBudget, which trims its
        // output maps in place so the payload sees the change.
        List<Map<String, Object>> toolchain = buildToolchain(blocks, snapshot.getArtifacts(), hitsByToolCall);
        List<Map<String, Object>> steers = buildSteers(blocks);
        List<Map<String, Object>> confirmations = buildConfirmations(blocks);

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("version", PAYLOAD_VERSION);
        payload.put("user_input", snapshot.getInput());
        // True whenever at least one steer block exists, whether or not it was applied.
        payload.put("input_revised", !steers.isEmpty());
        payload.put("plan", buildPlan(taskId));
        payload.put("toolchain", toolchain);
        payload.put("steers", steers);
        payload.put("confirmations", confirmations);
        payload.put("usage", buildUsage(taskId));
        // Budgeting runs last because it measures the serialized payload with every section
        // present.
        applyPayloadBudget(payload, toolchain);

        String status = result.isSuccess() ? STATUS_COMPLETED : STATUS_FAILED;
        // Example: taskId t1 in round 3 gives prov_t1_3_ followed by the first 8 hex characters of
        // a dash-free UUID.
        String provenanceId = "prov_" + taskId + "_" + roundNo + "_" + IdUtil.fastSimpleUUID().substring(0, 8);

        CopilotProvenanceEntity entity = new CopilotProvenanceEntity();
        entity.setProvenanceId(provenanceId);
        entity.setTaskId(taskId);
        entity.setRoundNo(roundNo);
        entity.setSource(config.getSource());
        entity.setStatus(status);
        entity.setOrgId(config.getOrgId());
        entity.setOperatorId(config.getOperatorId());
        // Cut without a marker; the limit defaults to 65536 characters.
        entity.setFinalAnswer(cut(result.getText(), finalAnswerMaxChars));
        // A serialization error here reaches the catch in collect, so no row is inserted for the
        // round.
        entity.setPayload(objectMapper.writeValueAsString(payload));
        // Epoch milliseconds; listPage sorts on this value and cleanupExpired compares it with the
        // cutoff.
        entity.setCreatedAt(System.currentTimeMillis());
        provenanceMapper.insert(entity);
        log.info("[Provenance] 溯源记录已落库: provenanceId={}, taskId={}, round={}, steps={}, payloadBytes={}",
                provenanceId, taskId, roundNo, toolchain.size(), entity.getPayload().length());
    }

    /**
     * 构造工具调用链 = 思考块中的结构化步骤（按 seq 排序，含 label/purpose/参数/输出摘要）
     *                 + 各步骤关联的安全命中 + 产出的文件物料。
     */
    private List<Map<String, Object>> buildToolchain(List<RoundBlock> blocks, List<RoundArtifact> artifacts, Map<String, List<String>> hitsByToolCall) {
        // 步骤只取自 THINKING 块的 steps，统一按 seq 排序后编号。
        List<Map<String, Object>> rawSteps = new ArrayList<>();
        // Maps each THINKING block id to the same step map objects that go into rawSteps, so
        // artifacts can later find the last step of the block that produced them.
        Map<String, List<Map<String, Object>>> stepsByBlockId = new HashMap<>();
        for (RoundBlock b : blocks) {
            // Only THINKING blocks supply steps; other block types are read by buildSteers and
            // buildConfirmations.
            if (!b.isType(CopilotBlockType.THINKING)) continue;
            List<Map<String, Object>> own = new ArrayList<>();
            for (Map<String, Object> s : b.steps()) {
                rawSteps.add(s);
                own.add(s);
            }
            stepsByBlockId.put(b.getBlockId(), own);
        }
        // A missing or unparseable seq sorts as 0; List.sort is stable, so equal seqs keep their
        // block order.
        rawSteps.sort(Comparator.comparingLong(k -> asLong(k.get("seq"))));

        // Keyed by identity because two steps with equal contents would collide under Map.equals
        // and hashCode in a HashMap.
        Map<Map<String, Object>, Map<String, Object>> entryByStep = new IdentityHashMap<>();
        List<Map<String, Object>> steps = new ArrayList<>(rawSteps.size());
        int iteration = 0;
        // Starting at Long.MIN_VALUE makes the first step always open iteration 1.
        long maxEndSeq = Long.MIN_VALUE;
        for (Map<String, Object> s : rawSteps) {
            long startSeq = asLong(s.get("seq"));
            // 起点晚于此前所有步骤的结束位置时，视为进入新一次迭代；重叠的步骤归同一迭代。
            if (startSeq > maxEndSeq) {
                iteration += 1;
            }
            long endSeq = asLong(s.get("endSeq"));
            // A missing or non-positive endSeq counts as ending at its own start.
            maxEndSeq = Math.max(maxEndSeq, endSeq > 0 ? endSeq : startSeq);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("iteration", iteration);
            e.put("seq", startSeq);
            e.put("at", s.get("startTime"));
            e.put("tool", s.get("target"));
            e.put("display_name", s.get("label"));
            e.put("purpose", s.get("purpose"));
            e.put("tool_call_id", s.get("toolCallId"));

            // 参数原样记录，不压扁成摘要。
            Object args = s.get("args");
            // Map arguments keep their structure; other values are stored as their string form.
            e.put("args", normalizeArgs(args));
            // 证据摘要：从参数里提取 path / command。
            e.put("evidence", extractEvidence(args));

            // 输出只保留摘要，content_state 标记是否截断。
            String result = str(s.get("result"));
            // Example: with a limit of 500, an 800-character result keeps its first 500 characters
            // and is marked truncated; a null result stays null and is marked full.
            boolean truncated = result != null && result.length() > outputSnippetMaxChars;
            Map<String, Object> output = new LinkedHashMap<>();
            output.put("snippet", truncated ? result.substring(0, outputSnippetMaxChars) : result);
            output.put("content_state", truncated ? STATE_TRUNCATED : STATE_FULL);
            e.put("output", output);

            // 第三方可信度：原样记录，不做判定。
            e.put("trust", Boolean.TRUE.equals(s.get("external")) ? "external" : "internal");

            // 带 endSeq 的步骤额外记录结束位置与引用统计。
            if (s.get("endSeq") != null) {
                e.put("end_seq", s.get("endSeq"));
                e.put("end_at", s.get("endAt"));
                Object rawRefs = s.get("references");
                // A references value that is not a List is treated as empty, giving count 0 and a
                // null max_citation_ref.
                List<?> refs = rawRefs instanceof List<?> l ? l : List.of();
                e.put("knowledge_citation_count", refs.size());
                e.put("max_citation_ref", maxCitationRef(refs));
            }

            String stepStatus = str(s.get("status"));
            // Only success and failed set the success flag; any other status, or none, leaves the
            // key out.
            if ("success".equals(stepStatus) || "failed".equals(stepStatus)) {
                e.put("success", "success".equals(stepStatus));
            }

            steps.add(e);
            // Keyed by the raw step map so the artifact pass can map a block's last raw step to
            // its built entry.
            entryByStep.put(s, e);
        }

        // 文件物料是步骤的证据：按产出 blockId 关联到该块最后一步的 evidence[]（关联不到则归最后一步）。
        if (artifacts != null) {
            for (RoundArtifact a : artifacts) {
                if (a == null) continue;
                Map<String, Object> target = null;
                List<Map<String, Object>> ownSteps = a.getBlockId() == null ? null : stepsByBlockId.get(a.getBlockId());
                if (ownSteps != null && !ownSteps.isEmpty()) {
                    // The last step in the block's own order, which can differ from the highest
                    // seq when the block's steps were not sorted.
                    target = entryByStep.get(ownSteps.get(ownSteps.size() - 1));
                }
                if (target == null && !steps.isEmpty()) {
                    target = steps.get(steps.size() - 1);
                }
                if (target == null) continue;
                Map<String, Object> ev = new LinkedHashMap<>();
                ev.put("kind", "file_artifact");
                ev.put("file_name", a.getFileName());
                ev.put("size", a.getFileSize());
                ev.put("storage_id", a.getStorageId());
                // The entry's evidence is always the ArrayList put above, so asEvidenceList
                // returns that same list and the add lands in the entry.
                asEvidenceList(target.get("evidence")).add(ev);
            }
        }

        // 安全命中：按 toolCallId 关联到对应工具步骤。
        for (Map<String, Object> e : steps) {
            Object toolCallId = e.get("tool_call_id");
            // The id is turned into a string to match the String keys of hitsByToolCall; steps
            // without a matching id get an empty list.
            List<String> hits = toolCallId == null ? null : hitsByToolCall.get(String.valueOf(toolCallId));
            e.put("security_hits", hits == null ? List.of() : hits);
        }
        return steps;
    }

    /**
     * 人工干预·打断并修正：从折叠态 steer 块读——每条 = 一次打断事件，
     * 含文本 / 来源 / 提交时间 / 是否已应用 + 已应用时的迭代、阶段、时间与位置。按 seq 排序。
     */
    private List<Map<String, Object>> buildSteers(List<RoundBlock> blocks) {
        // One row per STEER block, sorted by block seq at the end.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (RoundBlock b : blocks) {
            if (!b.isType(CopilotBlockType.STEER)) continue;
            // 仅 "applied" 状态带应用信息；其它状态 applied=false 且应用字段为 null。
            boolean applied = "applied".equals(b.status());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("seq", b.getBlockSeq());
            // Steer text is cut to interventionTextMaxChars (default 1000), and text_truncated
            // records whether that happened.
            CutText text = cutMarked(str(b.get("text")), interventionTextMaxChars);
            row.put("text", text.value());
            row.put("text_truncated", text.truncated());
            row.put("source", str(b.get("source")));
            row.put("submitted_at", b.startTime());
            row.put("applied", applied);
            row.put("applied_iteration", applied ? b.get("appliedIteration") : null);
            row.put("applied_phase", applied ? str(b.get("appliedPhase")) : null);
            row.put("applied_at", applied ? b.get("appliedAt") : null);
            row.put("applied_seq", applied ? b.get("appliedSeq") : null);
            rows.add(row);
        }
        // Rows are sorted by block seq, with a missing seq counting as 0.
        rows.sort(Comparator.comparingLong(k -> asLong(k.get("seq"))));
        return rows;
    }

    /** 确认类块（敏感操作 / 定时任务配置）及其内部数据所在的键。 */
    private static final Map<CopilotBlockType, String> CONFIRM_INNER_KEYS = Map.of(
            CopilotBlockType.SENSITIVE_CONFIRM, "sensitiveConfirm",
            CopilotBlockType.SCHEDULE_CONFIG, "scheduleConfig");

    /** 人工干预·确认：从折叠态确认块读——含拟执行动作 / 风险等级 / 关联工具调用 / 答复结果。 */
    private List<Map<String, Object>> buildConfirmations(List<RoundBlock> blocks) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (RoundBlock b : blocks) {
            // A null type is skipped before the lookup, because Map.of maps throw on a null key.
            CopilotBlockType type = b.blockType();
            String innerKey = type == null ? null : CONFIRM_INNER_KEYS.get(type);
            if (innerKey == null) continue;
            // Confirmation data lives under sensitiveConfirm or scheduleConfig, depending on the
            // block type.
            Map<String, Object> inner = b.nested(innerKey);
            // Only a Boolean true counts as answered; the string true does not.
            boolean answered = Boolean.TRUE.equals(inner.get("answered"));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("seq", b.getBlockSeq());
            row.put("interaction_type", b.getType());
            // Action text falls back from action to description to name, then is cut to the
            // intervention limit.
            CutText action = cutMarked(str(firstNonNull(inner.get("action"), firstNonNull(inner.get("description"), inner.get("name")))), interventionTextMaxChars);
            row.put("action", action.value());
            row.put("action_truncated", action.truncated());
            row.put("risk_level", str(inner.get("riskLevel")));
            // Stringified ids with null entries dropped; a value that is not a List gives an empty
            // list.
            row.put("tool_call_ids", listOfStrings(b.get("toolCallIds")));
            // 未答复记为 unanswered，而不是 rejected。
            row.put("decision", !answered ? DECISION_UNANSWERED
                    : (Boolean.TRUE.equals(toBoolean(inner.get("confirmed"))) ? DECISION_APPROVED : DECISION_REJECTED));
            // The operator is recorded only once answered. Decision: confirmed as Boolean true or
            // the trimmed string true in any case gives approved, while a value such as yes or a
            // missing value gives rejected.
            row.put("operator_id", answered ? toLong(inner.get("operatorId")) : null);
            // 提出 = 块创建时间；响应 = answeredAt（缺失或未答复时取提出时间）
            Long askedAt = b.startTime();
            row.put("asked_at", askedAt);
            Object answeredAt = inner.get("answeredAt");
            // Unanswered rows, and answered rows without answeredAt, use the block's start time.
            row.put("at", answered ? (answeredAt != null ? answeredAt : askedAt) : askedAt);
            row.put("answered", answered);
            // scheduleConfig 额外记录创建出的任务 id（无则 null）。
            if ("scheduleConfig".equals(innerKey)) {
                String jobId = str(inner.get("createdTaskId"));
                // A blank createdTaskId is stored as null so the job_id key is always present for
                // schedule rows.
                row.put("job_id", jobId == null || jobId.isBlank() ? null : jobId);
            }
            rows.add(row);
        }
        rows.sort(Comparator.comparingLong(k -> asLong(k.get("seq"))));
        return rows;
    }

    /**
     * Returns a when it is non-null, even if it is an empty string.
     */
    private static Object firstNonNull(Object a, Object b) {
        return a != null ? a : b;
    }

    /**
     * Non-string values turn into their toString form, so a Map becomes its printed form.
     */
    private static String str(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Accepts only List values; other types, including arrays and single strings, give an empty
     * list.
     */
    private static List<String> listOfStrings(Object v) {
        if (v instanceof List<?> l) {
            List<String> out = new ArrayList<>();
            for (Object o : l) {
                if (o != null) out.add(String.valueOf(o));
            }
            return out;
        }
        return List.of();
    }

    /**
     * Returns null for blank strings and non-boolean types; any other string goes to
     * Boolean.parseBoolean, so TRUE is true and yes is false.
     */
    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof CharSequence cs) {
            String s = cs.toString().trim();
            if (!s.isEmpty()) return Boolean.parseBoolean(s);
        }
        return null;
    }

    /**
     * Numbers are narrowed with longValue (3.9 becomes 3); trimmed digit strings are parsed, and
     * unparseable text gives null.
     */
    private static Long toLong(Object v) {
        if (v instanceof Number n) return n.longValue();
        if (v instanceof CharSequence cs && !cs.toString().isBlank()) {
            try {
                return Long.parseLong(cs.toString().trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Null-to-zero form of toLong, used for sort keys and seq comparisons.
     */
    private static long asLong(Object v) {
        Long n = toLong(v);
        return n == null ? 0L : n;
    }

    /**
     * Example: reference indices 2, 5 and one missing index give 5; when all are missing or not
     * positive the result is null, not 0.
     */
    private Integer maxCitationRef(List<?> references) {
        if (references == null || references.isEmpty()) return null;
        int max = 0;
        for (Object reference : references) {
            Integer idx = citationIndex(reference);
            if (idx != null) max = Math.max(max, idx);
        }
        return max > 0 ? max : null;
    }

    /**
     * Handles both ToolReference objects and map-shaped references that carry an index key;
     * anything else gives null.
     */
    private static Integer citationIndex(Object reference) {
        if (reference instanceof ToolReference tr) return tr.getIndex();
        if (reference instanceof Map<?, ?> m) {
            Long idx = toLong(m.get("index"));
            return idx == null ? null : idx.intValue();
        }
        return null;
    }

    /** Map 形式的参数原样保留，其它转为字符串。 */
    private Object normalizeArgs(Object args) {
        // Map instances are returned as the same object, not copied.
        if (args instanceof Map) return args;
        return args == null ? null : String.valueOf(args);
    }

    /** 从参数里提取证据：path/file_path/file/filename -> code，否则 command/cmd -> command。 */
    private List<Map<String, Object>> extractEvidence(Object args) {
        List<Map<String, Object>> evidence = new ArrayList<>();
        // Non-map arguments produce no evidence; the unchecked cast only reads values by key.
        if (!(args instanceof Map<?, ?> rawMap)) return evidence;
        Map<String, Object> info = (Map<String, Object>) rawMap;
        String path = firstStringArg(info, EVIDENCE_PATH_KEYS);
        // Path evidence wins: when a path key is present, command keys are not examined.
        if (path != null) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("kind", "code");
            ev.put("path", path);
            // Line bounds are taken only when given as non-blank strings; numeric start or end
            // values are not read by firstStringArg.
            putIfPresent(ev, "start_line", firstStringArg(info, List.of("start_line", "start")));
            putIfPresent(ev, "end_line", firstStringArg(info, List.of("end_line", "end")));
            evidence.add(ev);
            return evidence;
        }
        String command = firstStringArg(info, EVIDENCE_COMMAND_KEYS);
        if (command != null) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("kind", "command");
            // Command text is cut to 200 characters without a marker.
            ev.put("excerpt", cut(command, COMMAND_EVIDENCE_MAX_CHARS));
            evidence.add(ev);
        }
        return evidence;
    }

    /**
     * Returns the trimmed first non-blank String value; values of other types are skipped.
     */
    private String firstStringArg(Map<String, Object> args, List<String> keys) {
        for (String key : keys) {
            Object value = args.get(key);
            if (value instanceof String s && !s.isBlank()) return s.trim();
        }
        return null;
    }

    /**
     * Leaves the key out entirely instead of storing null.
     */
    private void putIfPresent(Map<String, Object> target, String key, Object value) {
        if (value != null) target.put(key, value);
    }

    /**
     * Returns the stored list itself so additions change the entry; the fresh-list branch is not
     * reached from buildToolchain.
     */
    private List<Map<String, Object>> asEvidenceList(Object value) {
        if (value instanceof List<?> list) return (List<Map<String, Object>>) list;
        return new ArrayList<>();
    }

    /** 当前任务计划项快照。 */
    private List<Map<String, Object>> buildPlan(String taskId) {
        // Copies only id, title and status for each item, in the order the store returns them.
        List<Map<String, Object>> plan = new ArrayList<>();
        for (CopilotPlanItemDto item : planItemStore.get(taskId)) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("item_id", item.getId());
            p.put("title", item.getTitle());
            p.put("status", item.getStatus());
            plan.add(p);
        }
        return plan;
    }

    /** 会话累计用量快照：来自上下文用量存储，无记录时为空 Map。 */
    private Map<String, Object> buildUsage(String taskId) {
        // A task with no usage record still gets an empty usage object in the payload, not null.
        Map<String, Object> usage = new LinkedHashMap<>();
        CopilotContextUsageStore.Snapshot snap = contextUsageStore.get(taskId);
        if (snap != null) {
            usage.put("session_prompt_tokens", snap.getSessionPromptTokens());
            usage.put("session_completion_tokens", snap.getSessionCompletionTokens());
            usage.put("session_total_tokens", snap.getSessionTotalTokens());
            usage.put("model_calls", snap.getModelCalls());
            usage.put("compress_count", snap.getCompressCount());
        }
        return usage;
    }

    /** 取本轮（自轮起始时刻起，最多 200 条）的安全事件，按 toolCallId 分组。 */
    private Map<String, List<String>> collectSecurityHits(CopilotReActConfig config, RoundSnapshot snapshot) {
        Map<String, List<String>> hits = new HashMap<>();
        // With no snapshot timestamp the lower bound is 0, so the query is not limited to this
        // round's time window.
        long roundStart = snapshot == null || snapshot.getCreatedAt() == null ? 0L : snapshot.getCreatedAt();
        for (CopilotSecurityEventEntity e : securityEventService.list(
                config.getOrgId(), config.getOperatorId(), config.getTaskId(), null, null, roundStart, 200)) {
            // Events without a toolCallId cannot be tied to a step and are dropped.
            if (e.getToolCallId() == null) continue;
            // Signal codes are appended in the order the events arrive; repeated codes are kept.
            hits.computeIfAbsent(e.getToolCallId(), k -> new ArrayList<>()).add(e.getSignalCode());
        }
        return hits;
    }

    /** payload 字节预算：超预算时把各步骤 output 摘要裁到 200 字；仍超预算只告警，按裁剪后结果入库。 */
    private void applyPayloadBudget(Map<String, Object> payload, List<Map<String, Object>> steps) {
        try {
            // The first serialization only measures the size; payloads within the budget (default
            // 262144 bytes) are left untouched.
            byte[] bytes = objectMapper.writeValueAsBytes(payload);
            if (bytes.length <= maxPayloadBytes) return;
            for (Map<String, Object> step : steps) {
                Object raw = step.get("output");
                if (raw instanceof Map<?, ?> p) {
                    Map<String, Object> output = (Map<String, Object>) p;
                    String snippet = String.valueOf(output.getOrDefault("snippet", ""));
                    // Example: a 500-character snippet becomes its first 200 characters and is
                    // marked truncated; shorter snippets are left as they are.
                    if (snippet.length() > 200) {
                        output.put("snippet", snippet.substring(0, 200));
                        output.put("content_state", "truncated");
                    }
                }
            }
            // Only step outputs are trimmed, so a payload whose bulk is elsewhere can still exceed
            // the budget and is stored anyway.
            bytes = objectMapper.writeValueAsBytes(payload);
            if (bytes.length > maxPayloadBytes) {
                log.warn("[Provenance] payload 裁剪后仍超预算: bytes={}, budget={}", bytes.length, maxPayloadBytes);
            }
        } catch (Exception e) {
            // A measuring failure leaves the payload unchanged; doCollect serializes it again and
            // handles any error there.
            log.warn("[Provenance] 预算裁剪失败（按原样入库）: {}", e.getMessage());
        }
    }

    // ==================== 工具方法 ====================

    private LambdaQueryWrapper<CopilotProvenanceEntity> ownedWrapper(Long orgId, Long operatorId) {
        // Base filter for every query; callers add further conditions to the returned wrapper.
        return new LambdaQueryWrapper<CopilotProvenanceEntity>()
                .eq(CopilotProvenanceEntity::getOrgId, orgId)
                .eq(CopilotProvenanceEntity::getOperatorId, operatorId);
    }

    /**
     * 过期清理：按 retention-days 删除超期溯源记录。
     *
     * <p>策略：每日 04:00 触发。配置 retention-days 大于 0 时按 createdAt 比较阈值，
     * 一次最多删 1000 条，循环直到读不到超期行或本批未删除任何行。</p>
     */
    @Scheduled(cron = "0 0 4 * * ?")
    public void cleanupExpired() {
        // A retention of zero or less keeps records forever.
        if (!isReady() || retentionDays <= 0) return;
        // The 24L makes the product long arithmetic: 30 days gives 2,592,000,000 ms, which would
        // overflow an int.
        long cutoff = System.currentTimeMillis() - retentionDays * 24L * 60L * 60L * 1000L;
        int total = 0;
        try {
            while (true) {
                // Only ids are selected, 1000 per batch, and the deletes go by primary key.
                List<CopilotProvenanceEntity> expired = provenanceMapper.selectList(
                        new LambdaQueryWrapper<CopilotProvenanceEntity>()
                                .lt(CopilotProvenanceEntity::getCreatedAt, cutoff)
                                .select(CopilotProvenanceEntity::getId)
                                .last("LIMIT 1000"));
                if (expired.isEmpty()) break;
                List<Long> ids = expired.stream().map(CopilotProvenanceEntity::getId).toList();
                int deleted = provenanceMapper.deleteBatchIds(ids);
                total += deleted;
                // Stopping when a batch deletes nothing keeps the loop from spinning on rows it
                // cannot remove.
                if (deleted == 0) break;
            }
            if (total > 0) {
                log.info("[Provenance] 清理超期溯源记录完成: 保留天数={}, 共删除={}", retentionDays, total);
            }
        } catch (Exception e) {
            // Rows deleted by earlier batches stay deleted; the log reports how many there were
            // before the failure.
            log.warn("[Provenance] 清理超期记录失败（已删除 {} 行）: {}", total, e.getMessage());
        }
    }

    /**
     * Zero is treated like null, so a zero org or operator never reaches a query.
     */
    private static boolean isUnowned(Long value) {
        return value == null || value == 0L;
    }

    /** 截断到 max 字符，不标记是否被截。 */
    private static String cut(String s, int max) {
        // Null passes through unchanged.
        return (s != null && s.length() > max) ? s.substring(0, max) : s;
    }

    /**
     * Pairs the cut text with whether cutting happened, for the *_truncated fields.
     */
    private record CutText(String value, boolean truncated) {
    }

    /** 截断到 max 字符，被截时 truncated=true。 */
    private static CutText cutMarked(String s, int max) {
        if (s == null) return new CutText(null, false);
        // Example: max 1000 with 1200 characters keeps 1000 and sets truncated; exactly 1000
        // characters is kept whole with truncated=false.
        return s.length() <= max ? new CutText(s, false) : new CutText(s.substring(0, max), true);
    }

    /**
     * Runs at bean destruction: stops new submissions, waits up to the drain time for queued
     * rounds, then interrupts and reports what was dropped.
     */
    @PreDestroy
    public void shutdown() {
        // 有界排空：等待时长取 shutdownDrainSeconds（至少 1 秒，未配置时 20 秒），超时后 shutdownNow。
        final int drainSeconds = roundProperties == null ? 20 : Math.max(1, roundProperties.getShutdownDrainSeconds());
        // Read before shutdown, so the log shows how many rounds were waiting when shutdown began.
        final int pendingBefore = executor.getQueue().size();
        // From here on, collect calls go to the rejection handler, which only logs.
        executor.shutdown();
        try {
            if (executor.awaitTermination(drainSeconds, TimeUnit.SECONDS)) {
                if (pendingBefore > 0) {
                    log.info("[Provenance] 采集队列已排空: 关闭时待写={}", pendingBefore);
                }
                return;
            }
            // 排空超时：shutdownNow 中断，并记录丢弃的轮数，不无声丢数据。
            final List<Runnable> discarded = executor.shutdownNow();
            // The count covers queued tasks that never started; a task interrupted while running
            // is not in the list.
            log.error("[Provenance] 采集队列在 {} 秒内未排空，丢弃 {} 轮溯源记录（关闭时待写={}） —— "
                            + "这些轮次的溯源将为空，请抬大 copilot.persist.shutdown-drain-seconds / K8s terminationGracePeriodSeconds",
                    drainSeconds, discarded.size(), pendingBefore);
        } catch (InterruptedException e) {
            final List<Runnable> discarded = executor.shutdownNow();
            // The interrupt flag is set again after shutdownNow so the container's shutdown thread
            // still sees the interruption.
            Thread.currentThread().interrupt(); // 恢复中断标记
            log.error("[Provenance] 排空采集队列时被中断，丢弃 {} 轮溯源记录", discarded.size());
        }
    }
}
