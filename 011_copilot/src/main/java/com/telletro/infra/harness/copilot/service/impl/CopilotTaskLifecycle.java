/*
 * Drives a copilot task on this node from start to finish: it prepares the sandbox, runs an
 * optional planning pass, then runs the ReAct engine and maps the result onto an in-memory status
 * that is mirrored to the database. All per-task state is kept in four concurrent maps keyed by
 * task ID, which the getters at the end expose to other components. Follow-ups, aborts,
 * interaction answers and steers all change the same status object. State changes go through
 * computeIfPresent so that each check-and-flip happens as a single step for that key. A scheduled
 * sweep marks RUNNING rows whose owning node has gone, or which have been quiet too long, as
 * interrupted. It also updates any copy this node still holds in memory.
 */
package com.telletro.infra.harness.copilot.service.impl;

import cn.hutool.core.util.IdUtil;

import com.telletro.infra.harness.copilot.dto.CopilotAnswerDto;
import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotFollowUpDto;
import com.telletro.infra.harness.copilot.dto.CopilotMaterialFileDto;
import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;
import com.telletro.infra.harness.copilot.dto.CopilotScheduleConfigDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerResult;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.dto.CopilotTaskPageDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;
import com.telletro.infra.harness.copilot.engine.CopilotEventEmitter;
import com.telletro.infra.harness.copilot.engine.CopilotGracefulShutdownManager;
import com.telletro.infra.harness.copilot.engine.CopilotNodeLease;
import com.telletro.infra.harness.copilot.engine.CopilotPlanEngine;
import com.telletro.infra.harness.copilot.engine.CopilotReActEngine;
import com.telletro.infra.harness.copilot.engine.CopilotSteerMailbox;
import com.telletro.infra.harness.copilot.engine.CopilotTaskExecutor;
import com.telletro.infra.harness.copilot.engine.SteerAddResult;
import com.telletro.infra.harness.copilot.engine.bean.CopilotAssessAndPlanResult;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActConfig;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActResult;
import com.telletro.infra.harness.copilot.entity.CopilotTaskEntity;
import com.telletro.infra.harness.copilot.enums.CopilotExecutionMode;
import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;
import com.telletro.infra.harness.copilot.hitl.CopilotHitlManager;
import com.telletro.infra.harness.copilot.persist.CopilotProvenanceService;
import com.telletro.infra.harness.copilot.persist.CopilotTaskPersistService;
import com.telletro.infra.harness.copilot.plan.CopilotPlanItemStore;
import com.telletro.infra.harness.copilot.schedule.CopilotScheduleSupport;
import com.telletro.infra.harness.copilot.session.CopilotPageCatalogStore;
import com.telletro.infra.harness.copilot.stream.CopilotStreamSessionRegistry;
import com.telletro.infra.harness.copilot.stream.ICopilotSSEService;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.toolkit.ToolRegistry;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 任务生命周期管理器
 *
 * 负责：
 * - 任务执行入口 (executeTask)
 * - 追问机制 (sendFollowUpLocally, executeFollowUp)
 * - 中止任务 (abortLocally)
 * - 交互回答 (submitAnswerLocally → HITL)
 * - 转向 (steerLocally)
 * - 任务状态机管理（completeTask/failTask/isTaskTerminated）
 * - 任务存储维护（taskStore, taskInputStore, skillContextStore, datasourceContextStore）
 */
@Component
@Slf4j
public class CopilotTaskLifecycle {

    /**
     * Used to push every progress and terminal event to the client stream, to check for
     * subscribers before a run starts and to close the stream on abort.
     */
    @Autowired
    private ICopilotSSEService agentSSEService;

    /**
     * Null checks on this service throughout mean persistence is optional: each write becomes a
     * no-op when it is absent or not ready.
     */
    @Autowired
    private CopilotTaskPersistService persistService;

    @Autowired
    private CopilotProvenanceService provenanceService;

    /**
     * The same engine instance runs new tasks and follow-ups, and is interrupted by task ID on
     * abort.
     */
    @Autowired
    private CopilotReActEngine reactEngine;

    @Autowired
    private CopilotPageCatalogStore pageCatalogStore;

    @Autowired
    private CopilotLocatorReferenceSupport locatorReferenceSupport;

    /**
     * Holds the waiting interaction of each task. Answers, steers and aborts on this class resolve
     * or cancel that wait.
     */
    @Autowired
    private CopilotHitlManager hitlManager;

    @Autowired
    private CopilotPlanEngine planEngine;

    @Autowired
    private CopilotPlanItemStore planItemStore;

    @Autowired
    private CopilotEventEmitter eventEmitter;

    /**
     * Admission gate for follow-ups; a false return from tryExecute means the work was not queued.
     */
    @Autowired
    private CopilotTaskExecutor agentTaskExecutor;

    /**
     * Supplies this node's ID for owner stamping and the liveness check used by the orphan sweep.
     */
    @Autowired
    private CopilotNodeLease nodeLease;

    @Autowired
    private CopilotGracefulShutdownManager shutdownManager;

    @Autowired
    private CopilotSandboxPreloader sandboxPreloader;

    @Autowired
    private CopilotToolRegistrar agentToolRegistrar;

    @Autowired
    private CopilotScheduleSupport scheduleSupport;

    /**
     * Optional bean; when absent the environment-preparation events are not pushed, though
     * preloading still runs.
     */
    @Autowired(required = false)
    private SandboxService sandboxService;

    @Autowired
    private CopilotModelConfig modelConfig;

    @Autowired
    private CopilotSandboxGate sandboxGate;

    /**
     * Per-task queue of pending steer messages, registered with capacity steerMaxPending for the
     * length of each run.
     */
    @Autowired
    private CopilotSteerMailbox steerMailbox;

    /* ==================== 孤儿任务扫描配置 ==================== */

    /** 单次扫描最多处理的 RUNNING 行数（防止一次拉出超大结果集） */
    @Value("${copilot.orphan-sweep.batch-size:200}")
    private int orphanSweepBatchSize;

    /**
     * 未打节点归属戳记（owner_node 为空）的 RUNNING 任务
     * 判定为僵尸的最小空闲小时数；{@code <= 0} 表示不处理无戳记任务。
     *
     * <p>以 {@code update_time} 静默超过该窗口为准，按中断收口。默认 24 小时。</p>
     */
    @Value("${copilot.orphan-sweep.unstamped-stale-hours:24}")
    private int unstampedStaleHours;

    /** 转向（steer）总开关，关闭后转向请求一律被拒绝 */
    @Value("${copilot.steer.enabled:true}")
    private boolean steerEnabled;

    /** 单个任务待合并转向的容量上限 */
    @Value("${copilot.steer.max-pending:5}")
    private int steerMaxPending;

    /* ==================== 任务存储 ==================== */
    private final Map<String, CopilotTaskStatusDto> taskStore = new ConcurrentHashMap<>();
    /**
     * Creation parameters keyed by task ID, read back by executeFollowUp. When an entry is
     * missing, a minimal DTO is rebuilt from the status instead.
     */
    private final Map<String, CopilotCreateTaskDto> taskInputStore = new ConcurrentHashMap<>();
    /**
     * Skill context loaded when the task was first executed. Follow-ups reuse it rather than
     * preloading skills again.
     */
    private final Map<String, CopilotSandboxPreloader.SkillContext> skillContextStore = new ConcurrentHashMap<>();
    /**
     * Datasource prompt context per task. Follow-up material uploads append to this value instead
     * of replacing it.
     */
    private final Map<String, CopilotSandboxPreloader.DatasourceContext> datasourceContextStore = new ConcurrentHashMap<>();

    /* ==================== 任务终态事件 ==================== */
    @Autowired
    private CopilotTaskEvents taskEvents;

    /* ==================== 流式会话注册表 ==================== */
    @Autowired
    private CopilotStreamSessionRegistry sessionRegistry;

    /**
     * 孤儿任务扫描。
     *
     * <p>周期性扫描持久化的 RUNNING 任务，按节点戳记分流判定：</p>
     * <ul>
     *   <li><b>有节点戳记（owner_node 非空）</b>：用 {@link CopilotNodeLease#check(String)} 判活 ——
     *       {@code ALIVE} 跳过；{@code UNKNOWN} 计数后跳过；其余（节点已失联）标中断。</li>
     *   <li><b>无节点戳记（owner_node 为空）</b>：仅当 {@code update_time} 静默超过
     *       {@link #unstampedStaleHours} 小时才标中断；该配置 {@code <= 0} 时不处理。</li>
     * </ul>
     *
     * <p>标中断成功的任务同时把会话标为中断态，并同步本节点内存状态。
     * 持久化未就绪或节点判活不可用时整轮跳过。</p>
     */
    @Scheduled(
            fixedDelayString = "${copilot.orphan-sweep.interval-ms:60000}",
            initialDelayString = "${copilot.orphan-sweep.initial-delay-ms:90000}")
    public void sweepOrphanTasks() {
        // Skip the whole round when persistence or node leasing is unavailable, since there is
        // nothing to read or no way to judge liveness.
        if (persistService == null || !persistService.isReady() || nodeLease == null) {
            return;
        }
        // 无法安全判活（Redis 不可用）时整轮跳过，防止误杀
        if (!nodeLease.isUsable()) {
            log.debug("[SelfAgent] 节点判活不可用（Redis 未就绪），本轮孤儿清理跳过");
            return;
        }

        // At most orphanSweepBatchSize rows are read per round, default 200. Any rows beyond that
        // are left for later rounds.
        List<CopilotTaskEntity> running = persistService.selectRunningTasks(orphanSweepBatchSize);
        if (running.isEmpty()) {
            return;
        }

        int swept = 0;
        int unknown = 0;
        // One timestamp taken before the loop, so every unstamped row in this round is measured
        // against the same instant.
        long now = System.currentTimeMillis();
        for (CopilotTaskEntity row : running) {
            String node = row.getOwnerNode();
            final String report;
            // A blank owner string counts as unstamped, the same as null.
            if (node != null && !node.isBlank()) {
                // 有节点戳记：租约判活，ALIVE/UNKNOWN 均跳过
                CopilotNodeLease.NodeLiveness liveness = nodeLease.check(node);
                if (liveness == CopilotNodeLease.NodeLiveness.ALIVE) {
                    continue;
                }
                // UNKNOWN is counted only for the summary log. The row is left RUNNING so a node
                // whose state cannot be confirmed is never interrupted.
                if (liveness == CopilotNodeLease.NodeLiveness.UNKNOWN) {
                    unknown++;
                    continue;
                }
                report = "执行节点已失联（节点 " + node + "），任务按中断处理";
            } else {
                // 无节点戳记：仅当空闲超过可配置的窗口才按中断处理
                if (unstampedStaleHours <= 0) {
                    // A zero or negative window turns off handling of unstamped rows entirely.
                    continue;
                }
                Date updated = row.getUpdateTime();
                // A null update time is never treated as stale. With the default of 24 hours the
                // threshold is 86,400,000 ms, so a row last updated 25 hours ago is swept and one
                // updated 23 hours ago is kept.
                if (updated == null
                        || now - updated.getTime() < TimeUnit.HOURS.toMillis(unstampedStaleHours)) {
                    continue;
                }
                report = "任务无执行节点归属记录且超过 " + unstampedStaleHours + " 小时未更新，按中断处理";
            }
            // The follow-up steps run only when markOrphanInterrupted reports at least one
            // affected row, so a row already settled elsewhere is not also reported here.
            if (persistService.markOrphanInterrupted(row.getTaskId(), node, report) > 0) {
                swept++;
                // 同步会话态为中断
                if (sessionRegistry != null) {
                    sessionRegistry.markInterruptedInDb(row.getTaskId(), node, report);
                }
                // 本节点内存中若持有该任务，一并同步状态
                syncOrphanStatusToLocal(row.getTaskId(), report);
            }
        }
        // Nothing is logged when the round only saw live tasks, which keeps quiet rounds out of
        // the log.
        if (swept > 0 || unknown > 0) {
            log.info("[SelfAgent] 孤儿任务清理: 扫描 RUNNING={}, 标中断={}, 判不了={}",
                    running.size(), swept, unknown);
        }
    }

    /** 若本节点 taskStore 持有该任务且仍为 RUNNING，同步内存态为失败 */
    private void syncOrphanStatusToLocal(String taskId, String report) {
        // Only a RUNNING local copy is changed, so a task that already reached a terminal state on
        // this node keeps it. The completion time is set only if none was recorded.
        CopilotTaskStatusDto local = taskStore.get(taskId);
        if (local != null && local.getStatus() == CopilotTaskStatus.RUNNING) {
            local.setStatus(CopilotTaskStatus.FAILED);
            local.setReport(report);
            local.setWaitingForInteraction(false);
            local.setPendingInteractionType(null);
            if (local.getCompletedAt() == null) local.setCompletedAt(LocalDateTime.now());
        }
    }

    /**
     * 持久化任务状态。
     *
     * <p>持久化未就绪时 {@link CopilotTaskPersistService#isReady()} 返回 false，
     * 直接 no-op。</p>
     *
     * @param status 任务状态快照
     */
    public void persistTask(CopilotTaskStatusDto status) {
        // A null status is ignored too, so callers can pass taskStore.get results straight through
        // even when the entry has been removed.
        if (persistService == null || !persistService.isReady() || status == null) return;
        persistService.saveTask(status);
    }

    /**
     * 追问受理前的任务状态快照，执行被拒绝时用于还原。
     *
     * @param status         追问前的任务状态
     * @param completedAt    追问前的结束时间
     * @param waiting        追问前是否正挂着交互
     * @param pendingType    追问前挂着的交互类型
     */
    private record FollowUpSnapshot(CopilotTaskStatus status, LocalDateTime completedAt,
                                    boolean waiting, String pendingType, String lastMessage) {}

    /**
     * 在当前节点本地受理一次追问：翻转任务状态为 RUNNING 并异步执行追问。
     *
     * <p>任务不在本节点内存或已处于 RUNNING 时返回 false；
     * 并发闸门拒绝执行时按快照还原状态并返回 false。</p>
     *
     * @param taskId 任务ID
     * @param dto    追问参数
     * @return true=已受理并提交执行；false=未受理
     */
    public boolean sendFollowUpLocally(String taskId, CopilotFollowUpDto dto) {
        // These holders carry results out of the computeIfPresent lambda, which cannot assign to
        // local variables.
        AtomicBoolean allowed = new AtomicBoolean(false);
        AtomicReference<FollowUpSnapshot> snapshot = new AtomicReference<>();
        AtomicReference<Long> taskOrgId = new AtomicReference<>();
        // The check for "not RUNNING" and the flip to RUNNING happen inside one compute call for
        // this key. If two follow-ups arrive together, only one of them sees a non-RUNNING status
        // and is accepted.
        taskStore.computeIfPresent(taskId, (id, status) -> {
            if (status.getStatus() != CopilotTaskStatus.RUNNING) {
                // 非 RUNNING 才受理：先记录快照，再翻转为 RUNNING
                snapshot.set(new FollowUpSnapshot(status.getStatus(), status.getCompletedAt(),
                        status.isWaitingForInteraction(), status.getPendingInteractionType(),
                        status.getLastMessage()));
                taskOrgId.set(status.getOrgId());
                status.setStatus(CopilotTaskStatus.RUNNING);
                status.setCompletedAt(null);
                status.setWaitingForInteraction(false);
                // The stored last message is cut to 50 characters plus an ellipsis by truncate.
                status.setLastMessage(truncate(dto.getMessage(), 50));
                allowed.set(true);
            }
            return status;
        });
        // Stays false both when the task is absent from this node and when it is already RUNNING;
        // the warning covers both cases.
        if (!allowed.get()) {
            log.warn("[SelfAgent] 追问失败（任务运行中或不存在）: taskId={}", taskId);
            return false;
        }
        // The RUNNING state is saved before submission, so other nodes reading the database see
        // the task as busy.
        persistTask(taskStore.get(taskId));
        log.info("[SelfAgent] 收到追问: taskId={}", taskId);

        // The org ID captured inside the lambda is handed to the executor's gate. The follow-up
        // itself runs asynchronously through executeFollowUp.
        if (!agentTaskExecutor.tryExecute(taskOrgId.get(), taskId, () -> executeFollowUp(taskId, dto))) {
            // 被并发闸门拒绝：按快照还原受理前的状态
            taskStore.computeIfPresent(taskId, (id, status) -> {
                FollowUpSnapshot s = snapshot.get();
                if (s != null) {
                    status.setStatus(s.status());
                    status.setCompletedAt(s.completedAt());
                    status.setWaitingForInteraction(s.waiting());
                    status.setPendingInteractionType(s.pendingType());
                    status.setLastMessage(s.lastMessage());
                }
                return status;
            });
            persistTask(taskStore.get(taskId));
            log.warn("[SelfAgent] 追问被并发闸门拒绝，状态已还原: taskId={}, orgId={}", taskId, taskOrgId.get());
            return false;
        }
        return true;
    }

    /**
     * 本节点重建历史任务并执行追问。
     *
     * <p>任务已在内存时直接本地追问；否则从库中加载任务状态。库中无此任务、或任务仍为
     * RUNNING（归属节点可能存活或待孤儿清理）时拒绝重建。重建后把任务归属记到本节点，
     * 再交给 {@link #sendFollowUpLocally} 受理。</p>
     *
     * @param taskId 任务ID
     * @param dto    追问参数
     * @return true=已受理执行；false=未受理
     */
    public boolean reviveAndFollowUpLocally(String taskId, CopilotFollowUpDto dto) {
        // Without persistence there is no way to load a task this node does not hold, so revival
        // is refused outright.
        if (persistService == null) return false;
        if (taskStore.containsKey(taskId)) {
            return sendFollowUpLocally(taskId, dto);
        }

        CopilotTaskStatusDto status = persistService.loadTask(taskId);
        if (status == null) {
            log.warn("[SelfAgent] 历史任务重建失败：库中无此任务: taskId={}", taskId);
            return false;
        }
        // A RUNNING row may still be owned by a live node, or be waiting for the orphan sweep.
        // Loading it here could run the same task on two nodes.
        if (status.getStatus() == CopilotTaskStatus.RUNNING) {
            log.warn("[SelfAgent] 历史任务仍为 RUNNING，不在本节点重建（归属节点可能存活或待孤儿清理）: taskId={}",
                    taskId);
            return false;
        }

        // The loaded status is put into memory before ownership is stamped. sendFollowUpLocally
        // then finds it and flips it to RUNNING as usual.
        taskStore.putIfAbsent(taskId, status);
        if (nodeLease != null) persistService.stampOwnerNode(taskId, nodeLease.nodeId());
        log.info("[SelfAgent] 历史任务已在本节点重建，转本地追问: taskId={}", taskId);
        return sendFollowUpLocally(taskId, dto);
    }

    /**
     * 在本节点中止任务。
     *
     * <p>仅当 {@code taskStore} 中任务处于活跃态（RUNNING 或等待交互）时原子翻转为 CANCELLED，
     * 随后中断引擎、取消交互等待、推送 abort 事件并关闭 SSE 连接。</p>
     *
     * @return true=本节点确有活跃任务并已中止；false=本节点无此任务或任务已处于终态
     */
    public boolean abortLocally(String taskId) {
        // Set inside the lambda so the side effects below run only for a task that really was
        // active.
        AtomicBoolean wasActive = new AtomicBoolean(false);
        taskStore.computeIfPresent(taskId, (id, status) -> {
            // A task waiting for interaction is also cancellable, whatever its recorded status.
            if (status.getStatus() == CopilotTaskStatus.RUNNING
                    || status.isWaitingForInteraction()) {
                status.setStatus(CopilotTaskStatus.CANCELLED);
                status.setCompletedAt(LocalDateTime.now());
                // Elapsed time is measured from creation to now. For example, a task created 90
                // seconds ago is recorded with 90.
                if (status.getCreatedAt() != null) {
                    status.setElapsedSeconds(
                            Duration.between(status.getCreatedAt(), LocalDateTime.now()).getSeconds());
                }
                wasActive.set(true);
            }
            return status;
        });
        // A false result separates two cases only in the log: the task is unknown to this node, or
        // it is known but already finished.
        if (!wasActive.get()) {
            if (!taskStore.containsKey(taskId)) {
                log.warn("[SelfAgent] 中止未生效：本节点内存中无此任务，且无可转发的归属节点（可看 owner_node 是否已盖、Redis 是否可用）: taskId={}", taskId);
            } else {
                log.info("[SelfAgent] 中止未生效：任务已处于终态: taskId={}", taskId);
            }
            return false;
        }
        // The CANCELLED state is saved first. Because completeTask and failTask only change
        // RUNNING tasks, a run that ends after this keeps the cancelled state.
        persistTask(taskStore.get(taskId));
        reactEngine.interrupt(taskId);
        // 取消本任务挂起中的交互等待
        hitlManager.cancel(taskId);
        // The abort event is pushed before the connection is closed so that the client still
        // receives it.
        agentSSEService.pushEvent(taskId, CopilotEventDto.abort(taskId));
        agentSSEService.closeConnection(taskId);
        log.info("[SelfAgent] 任务已中止: taskId={}", taskId);
        return true;
    }

    /**
     * 在当前节点本地受理一次用户交互回答，唤醒挂在本节点 {@link CopilotHitlManager} 上的
     * 交互等待，使 ReAct 继续执行。
     *
     * @param taskId 任务ID
     * @param dto    回答参数（含 interactionType）
     * @return true=已受理；false=本节点无此任务、交互已失效或类型未知
     */
    public boolean submitAnswerLocally(String taskId, CopilotAnswerDto dto) {
        // Answers can only be delivered on the node that holds the task, because the waiting
        // interaction lives in this node's HITL manager.
        CopilotTaskStatusDto status = taskStore.get(taskId);
        if (status == null) {
            log.warn("[SelfAgent] 交互回答未处理：本节点内存中无此任务，且无可转发的归属节点: taskId={}, type={}", taskId,
                    dto.getInteractionType());
            return false;
        }

        log.info("[SelfAgent] 收到交互回答: taskId={}, type={}", taskId, dto.getInteractionType());

        String answerText;
        // Each case builds the text handed to the model and, where applicable, a matching event
        // for the client. Unknown types return false without touching the status.
        switch (dto.getInteractionType()) {
            case "clarification" -> {
                answerText = formatClarificationAnswers(dto.getAnswers());
                taskEvents.pushClarificationAnsweredEvent(taskId, dto.getAnswers());
            }
            case "sensitive_confirm" -> {
                boolean confirmed = Boolean.TRUE.equals(dto.getConfirmed());
                answerText = confirmed
                        ? "用户已确认此操作，可以继续执行。"
                        : "用户已拒绝此操作，请勿执行该操作，并告知用户已取消。";
                taskEvents.pushSensitiveConfirmAnsweredEvent(taskId, confirmed, dto.getOperatorId());
            }
            case "business_interaction" -> {
                // 防陈旧：当前挂起态必须仍是业务交互，否则为过期提交，直接忽略
                CopilotHitlManager.PendingInteraction pending = hitlManager.getPending(taskId);
                if (pending != null && "business_interaction".equals(pending.getInteractionType())) {
                    answerText = formatBusinessResult(dto.getBusinessResult());
                } else {
                    log.warn("[SelfAgent] 业务交互回执已失效或不属于当前挂起，忽略本次提交: taskId={}, pendingType={}",
                            taskId, pending == null ? null : pending.getInteractionType());
                    return false;
                }
            }
            case "schedule_confirm" -> {
                // 用户在确认卡片上点了「确认创建」/「取消」。
                // 防陈旧同 business_interaction：当前挂起态必须仍是定时任务确认。
                CopilotHitlManager.PendingInteraction pending = hitlManager.getPending(taskId);
                if (pending == null || !"schedule_confirm".equals(pending.getInteractionType())) {
                    log.warn("[SelfAgent] 定时任务确认已失效，忽略本次提交: taskId={}, pendingType={}",
                            taskId, pending == null ? null : pending.getInteractionType());
                    return false;
                }
                boolean confirmed = Boolean.TRUE.equals(dto.getConfirmed());
                String jobId = null;
                // A refusal sends the model a fixed instruction not to create the job. No
                // scheduler call is made in that case.
                if (!confirmed) {
                    answerText = "用户已取消创建定时任务，请勿创建该任务，并告知用户已取消。";
                } else {
                    // 以卡片最终确认的配置为准；缺省回落挂起时建议的配置
                    CopilotScheduleConfigDto card = dto.getScheduleConfig();
                    // When the card sends no configuration, the configuration suggested at the
                    // time of the wait is used, if it is a schedule config.
                    if (card == null && pending.getInteractionData() instanceof CopilotScheduleConfigDto suggested) {
                        card = suggested;
                    }
                    if (card == null) {
                        // 已确认但无任何配置：明确告知模型失败原因
                        log.warn("[SelfAgent] 定时任务确认缺少卡片配置: taskId={}", taskId);
                        answerText = "定时任务创建失败：未获取到任务配置；请把失败原因告知用户，可重新调用 add_scheduled_task。";
                    } else {
                        // Scheduler failures become answer text rather than an exception. The
                        // model is told why creation failed and can retry the tool.
                        try {
                            // 定时任务沿用主任务的身份与模型
                            ScheduledJobDto job = scheduleSupport.create(
                                    card, status.getUserId(), status.getOrgId(),
                                    status.getOperatorId(), status.getModelId());
                            jobId = job.getJobId();
                            answerText = scheduleSupport.describe(job);
                        } catch (Exception e) {
                            log.warn("[SelfAgent] 卡片确认创建定时任务失败: taskId={}", taskId, e);
                            answerText = "定时任务创建失败：" + e.getMessage()
                                    + "；请把失败原因告知用户，若为调度计划非法，修正后可重新调用 add_scheduled_task。";
                        }
                    }
                }
                // Sent for both outcomes. The job ID is null when the user cancelled, when no
                // configuration existed or when creation threw.
                taskEvents.pushScheduleConfigAnsweredEvent(taskId, confirmed, jobId, dto.getOperatorId());
            }
            default -> {
                log.warn("[SelfAgent] 未知交互类型: {}", dto.getInteractionType());
                return false;
            }
        }

        // The waiting flags are cleared before the answer is submitted, so status reads taken
        // while the engine resumes no longer show a pending interaction.
        status.setWaitingForInteraction(false);
        status.setPendingInteractionType(null);
        hitlManager.submitAnswer(taskId, answerText);

        // 交互受理后立即落一次检查点
        if (sessionRegistry != null) {
            // Saves a checkpoint right after the answer, before the engine continues.
            sessionRegistry.checkpointNow(taskId);
        }
        return true;
    }

    /**
     * 在运行中向任务追加一条转向（steer）消息。
     *
     * <p>任务正等待交互时，先尝试把消息作为交互回应交给 {@link CopilotHitlManager}；
     * 未被消费则放入转向信箱，由执行中的引擎读取。</p>
     *
     * @return ACCEPTED=已受理；NOT_RUNNING=任务未运行；FULL=待合并转向已达上限；开关关闭时为 rejected
     */
    public CopilotSteerResult steerLocally(String taskId, CopilotSteerDto dto) {
        // When the switch is off, every steer is rejected, even for running tasks.
        if (!steerEnabled) {
            return CopilotSteerResult.rejected();
        }
        CopilotTaskStatusDto status = taskStore.get(taskId);
        // A waiting task keeps the RUNNING status, so this check also lets steers through to tasks
        // blocked on interaction.
        if (status == null || status.getStatus() != CopilotTaskStatus.RUNNING) {
            return CopilotSteerResult.notRunning();
        }
        // 等待交互期间：把用户消息作为交互回应唤醒等待方；未被消费则回落入信箱
        if (status.isWaitingForInteraction() || hitlManager.hasPending(taskId)) {
            // A non-null return means the HITL manager used the message as the interaction answer.
            // The waiting flags are cleared and the mailbox is skipped.
            String interactionType = hitlManager.steer(taskId, dto.getMessage());
            if (interactionType != null) {
                status.setWaitingForInteraction(false);
                status.setPendingInteractionType(null);
                agentSSEService.pushEvent(taskId, CopilotEventDto.steer(taskId, dto.getMessage(),
                        dto.getClientMsgId(), status.getSource()));
                return CopilotSteerResult.accepted();
            }
        }
        // The mailbox can still answer NOT_RUNNING when no run has registered the task, for
        // example between runs. It answers FULL once steerMaxPending messages are queued.
        SteerAddResult addResult = steerMailbox.add(taskId, dto.getMessage(), dto.getClientMsgId());
        return switch (addResult) {
            case ACCEPTED -> {
                // The steer event is echoed to the stream only after the message is accepted, so
                // rejected or overflowing steers are never shown.
                agentSSEService.pushEvent(taskId, CopilotEventDto.steer(taskId, dto.getMessage(),
                        dto.getClientMsgId(), status.getSource()));
                yield CopilotSteerResult.accepted();
            }
            case NOT_RUNNING -> CopilotSteerResult.notRunning();
            case FULL -> CopilotSteerResult.full();
        };
    }

    /**
     * 从本地内存列出并过滤任务列表（按分页切片）。
     *
     * @param query   查询参数（只读）
     * @param account 调用方账户
     * @return 命中分页范围内的任务快照（按 createdAt 倒序）
     */
    public List<CopilotTaskStatusDto> listTasksFromMemory(CopilotTaskQueryDto query, CopilotTaskOwner account) {
        // Filtering runs over every entry on this node before slicing, so the page always comes
        // from the full sorted order.
        return sliceFromMemory(filterFromMemory(query, account), query);
    }

    /**
     * 从本地内存分页列出任务列表。
     *
     * @param query   查询参数（只读）
     * @param account 调用方账户
     * @return 分页结果（含过滤后的总数）
     */
    public CopilotTaskPageDto listTasksPageFromMemory(CopilotTaskQueryDto query, CopilotTaskOwner account) {
        List<CopilotTaskStatusDto> filtered = filterFromMemory(query, account);
        // The total is the filtered count before slicing, so clients can work out the number of
        // pages.
        return CopilotTaskPageDto.of(query, filtered.size(), sliceFromMemory(filtered, query));
    }

    /** 按账户隔离 + 状态/来源/定时任务ID/关键词过滤 + createdAt 倒序 */
    private List<CopilotTaskStatusDto> filterFromMemory(CopilotTaskQueryDto query, CopilotTaskOwner account) {
        List<CopilotTaskStatusDto> all = new ArrayList<>();
        for (CopilotTaskStatusDto t : taskStore.values()) {
            // Ownership is checked against the account first, so later filters only ever see the
            // caller's own tasks.
            if (new CopilotTaskOwner(t.getOrgId(), t.getUserId(), t.getOperatorId()).isOwnedBy(account)) {
                all.add(t);
            }
        }
        // 按状态 code 过滤
        if (query.getStatus() != null && !query.getStatus().isEmpty()) {
            // Compared against the enum's code string. A task with a null status never matches a
            // status filter.
            all = all.stream()
                    .filter(t -> t.getStatus() != null && query.getStatus().equals(t.getStatus().getCode()))
                    .collect(Collectors.toList());
        }
        // 按来源过滤
        if (query.getSource() != null && !query.getSource().isEmpty()) {
            all = all.stream()
                    .filter(t -> query.getSource().equals(t.getSource()))
                    .collect(Collectors.toList());
        }
        // 按定时任务 ID 过滤
        if (query.getScheduledJobId() != null && !query.getScheduledJobId().isEmpty()) {
            all = all.stream()
                    .filter(t -> query.getScheduledJobId().equals(t.getScheduledJobId()))
                    .collect(Collectors.toList());
        }
        if (query.getKeyword() != null && !query.getKeyword().isEmpty()) {
            // The keyword match ignores case and looks only at the title. Tasks without a title
            // are dropped whenever a keyword is given.
            String kw = query.getKeyword().toLowerCase();
            all = all.stream()
                    .filter(t -> t.getTitle() != null && t.getTitle().toLowerCase().contains(kw))
                    .collect(Collectors.toList());
        }
        // Newest first; tasks with no creation time sort after all dated ones.
        all.sort((a, b) -> {
            if (a.getCreatedAt() == null && b.getCreatedAt() == null) return 0;
            if (a.getCreatedAt() == null) return 1;
            if (b.getCreatedAt() == null) return -1;
            return b.getCreatedAt().compareTo(a.getCreatedAt());
        });
        return all;
    }

    /** 按查询分页范围从已过滤列表中切片（越界返回空） */
    private List<CopilotTaskStatusDto> sliceFromMemory(List<CopilotTaskStatusDto> sorted, CopilotTaskQueryDto query) {
        // For example, page size 10 and offset 20 over 25 tasks returns items 20 to 24. An offset
        // of 25 or more returns an empty list.
        int size = query.normalizedPageSize();
        int start = query.normalizedOffset();
        if (start < 0 || start >= sorted.size()) return Collections.emptyList();
        // subList returns a view over the sorted list built by filterFromMemory, not a separate
        // copy.
        return sorted.subList(start, Math.min(start + size, sorted.size()));
    }

    /* ==================== 独立任务执行入口 ==================== */

    /**
     * 执行独立 ReAct 任务。
     *
     * @param taskId 任务ID
     * @param dto    创建参数
     */
    public void executeTask(String taskId, CopilotCreateTaskDto dto) {
        // 记录任务的执行节点，供孤儿任务扫描判活
        if (persistService != null && nodeLease != null) {
            // The owner stamp is written before anything else, so the orphan sweep judges this
            // task by this node's lease from the start.
            persistService.stampOwnerNode(taskId, nodeLease.nodeId());
        }
        // Registration happens before the try block, so the finally block always has an entry to
        // remove, whichever way the run ends.
        shutdownManager.registerTask(taskId);
        steerMailbox.register(taskId, steerMaxPending);
        try {
            // 等待 SSE 连接建立（最多 10s），超时后继续执行
            waitForSSEConnection(taskId);
            // The task may have been aborted while the SSE wait was in progress. An absent entry
            // also counts as terminated and ends the run quietly.
            if (isTaskTerminated(taskId)) return;

            // 发送用户消息事件（标记本轮 ReAct 的开始）
            String roundId = newRoundId();
            // The round ID ties this user message to the plan items and engine events of the same
            // round.
            agentSSEService.pushEvent(taskId, CopilotEventDto.userMessage(taskId, dto.getUserMessage(), roundId));

            // 结合引用信息生成实际执行的消息
            String runMessage = locatorReferenceSupport.buildEffectiveMessage(dto.getUserMessage(), dto.getReferences());

            // 预处理：沙盒可用时发"环境准备中"事件
            boolean envPrepareNotice = sandboxService != null;
            if (envPrepareNotice) {
                agentSSEService.pushEvent(taskId, CopilotEventDto.envPrepareStart(taskId,
                        sandboxGate.buildEnvPrepareMessage(dto)));
            }

            // 预处理：发送技能到沙盒
            CopilotSandboxPreloader.SkillContext skillContext = sandboxPreloader.preloadSkillsToSandbox(
                    taskId, dto.getSkillNames(), dto.getSuiteNames(), dto.getOrgId());
            // Stored so that later follow-ups can rebuild the tool registry and configuration
            // without loading skills again.
            skillContextStore.put(taskId, skillContext);

            // 预处理：预加载素材文件到沙盒
            CopilotSandboxPreloader.DatasourceContext datasourceContext =
                    sandboxPreloader.preloadDatasourceToSandbox(taskId, dto.getMaterialFiles());
            datasourceContextStore.put(taskId, datasourceContext);

            if (envPrepareNotice) {
                agentSSEService.pushEvent(taskId, CopilotEventDto.envPrepareReady(taskId,
                        sandboxGate.buildEnvPrepareDetails(dto, skillContext)));
            }

            // 规划阶段：判断复杂度 → 可选生成计划
            String planAwarePrompt = doPlanPhase(taskId, dto, runMessage, roundId);

            // 构建工具注册表
            CopilotEmitContext emitter = eventEmitter.createContext(taskId);
            ToolRegistry toolRegistry = agentToolRegistrar.buildToolRegistry(taskId, dto.getWorkDir(), dto.getOrgId(),
                    dto.getOperatorId(), dto.getUserId(),
                    skillContext.loadedSkills, emitter,
                    dto.getMcpCategoryIds(), dto.getMcpServerIds(), dto.getConnectorIds(), taskAttributes(dto));

            // 构建 ReAct 配置并执行
            CopilotReActConfig config = modelConfig.buildConfig(taskId, dto, planAwarePrompt, skillContext, datasourceContext, roundId);
            // Blocks until the engine finishes, is cancelled or fails, so the steps below see a
            // final result.
            CopilotReActResult result = reactEngine.run(config, toolRegistry, runMessage);

            // The terminal event is suppressed here and pushed by taskEvents after provenance has
            // been collected.
            handleResult(taskId, result, /* pushTerminalEvent= */ false);
            provenanceService.collect(config, result);
            // 推送终态事件
            taskEvents.pushTerminalEvent(taskId, result);

        } catch (Exception e) {
            // An interrupted SSE wait also ends up here, and the task is marked failed with the
            // exception message.
            log.error("[SelfAgent] 任务执行异常: taskId={}", taskId, e);
            // failTask 内已推送 error 事件
            failTask(taskId, e.getMessage());
        } finally {
            // Cleanup runs even on the early return above. The sandbox session, the steer mailbox
            // and the shutdown registration are all released.
            sandboxGate.releaseSandboxSessionQuietly(taskId);
            steerMailbox.unregister(taskId);
            shutdownManager.unregisterTask(taskId);
        }
    }

    /**
     * 规划阶段：判断复杂度 → 可选生成计划（TASK 模式强制）。
     *
     * <p>{@code assessAndPlan} 抛出异常时记录后回退到纯 ReAct 路径。</p>
     */
    private String doPlanPhase(String taskId, CopilotCreateTaskDto dto, String effectiveMessage, String roundId) {
        // A missing mode defaults to CHAT, which skips assessment altogether.
        CopilotExecutionMode execMode = dto.getExecutionMode() != null
                ? dto.getExecutionMode() : CopilotExecutionMode.CHAT;

        // 取出上一轮的计划项，并收敛未完成项
        List<CopilotPlanItemDto> previousItems = planItemStore.get(taskId);
        planItemStore.convergeUnfinished(taskId);

        // Chat 模式：只传递旧计划进度上下文，不做评估与规划
        if (execMode == CopilotExecutionMode.CHAT) {
            // In CHAT mode the prompt only carries earlier plan progress. No plan events are
            // emitted.
            return planEngine.buildPlanStatePrompt(previousItems);
        }

        // TASK mode forces a plan. Any other mode apart from CHAT lets the assessment decide.
        boolean forcePlan = execMode == CopilotExecutionMode.TASK;

        // 发出规划开始事件
        CopilotEmitContext emitter = eventEmitter.createContext(taskId);
        emitter.emitPlanStart();

        // 解析规划阶段使用的模型连接参数
        LlmModelProviderEntity provider = modelConfig.resolveProviderEntity(dto);
        String planBaseUrl = modelConfig.resolveBaseUrl(provider);
        String planApiKey = modelConfig.resolveApiKey(provider);
        String planModel = modelConfig.resolveModel(provider, dto);

        try {
            CopilotAssessAndPlanResult planResult = planEngine.assessAndPlan(
                    taskId, effectiveMessage, planBaseUrl, planApiKey, planModel, emitter, forcePlan);

            List<CopilotPlanItemDto> planItems = planResult.getPlanItems();
            // Both paths need at least one item, so an empty plan always falls back to the simple
            // path. For example, TASK with three items uses the plan, while a non-forced mode with
            // needsPlan false does not.
            boolean usePlan = (forcePlan && !planItems.isEmpty())
                    || (planResult.isNeedsPlan() && !planItems.isEmpty());
            String planText = usePlan ? "执行计划" : "简单任务";
            emitter.emitPlanCreated(planText, planItems);

            if (usePlan) {
                // The items are stored under this round's ID and copied onto the in-memory status
                // so that list views show them.
                planItemStore.set(taskId, planItems, roundId);
                CopilotTaskStatusDto status = taskStore.get(taskId);
                if (status != null) status.setPlanItems(planItems);
                // 计划提示词 + 前序轮次已完成项的上下文
                List<CopilotPlanItemDto> completedBefore = previousItems.stream()
                        .filter(i -> "completed".equals(i.getStatus())).toList();
                return planEngine.buildPlanAwarePrompt(planItems) + planEngine.buildPlanStatePrompt(completedBefore);
            }
        } catch (Exception e) {
            log.warn("[SelfAgent] 规划阶段异常，回退到纯 ReAct: taskId={}", taskId, e);
            // Emits an empty plan on failure so the client's plan-start event still gets a
            // matching end.
            emitter.emitPlanCreated("规划失败", List.of());
        }

        // 规划失败或不需要规划：返回前序计划进度上下文
        return planEngine.buildPlanStatePrompt(previousItems);
    }

    /**
     * 生成轮次 ID（round_ 前缀 + 短 UUID）。
     * 用于标记一轮 ReAct 内的事件。
     */
    private String newRoundId() {
        // Uses Hutool's simple UUID, which has no dashes, after a fixed prefix.
        return "round_" + IdUtil.fastSimpleUUID();
    }

    /* ==================== 追问执行入口 ==================== */

    /**
     * 追问执行：在已有上下文中继续执行 ReAct 循环。
     *
     * @param taskId      任务ID
     * @param followUpDto 追问参数（message + 可选 executionMode）
     */
    private void executeFollowUp(String taskId, CopilotFollowUpDto followUpDto) {
        // 注册转向信箱，执行期间可接收 steer
        steerMailbox.register(taskId, steerMaxPending);
        try {
        // 等待 SSE 连接建立（最多 10s），超时后继续执行
        waitForSSEConnection(taskId);
        // Covers an abort that arrives while the follow-up is waiting for the client to subscribe.
        if (isTaskTerminated(taskId)) return;

        String message = followUpDto.getMessage();

        // 生成轮次 ID 并发送用户消息事件
        String roundId = newRoundId();
        agentSSEService.pushEvent(taskId, CopilotEventDto.userMessage(taskId, message, roundId));

        // 结合引用信息生成实际执行的消息
        String runMessage = locatorReferenceSupport.buildEffectiveMessage(message, followUpDto.getReferences());

        // 恢复 dto 对象
        CopilotCreateTaskDto dto = taskInputStore.get(taskId);
        // A task revived from the database has no stored input, so a minimal DTO is rebuilt from
        // its status.
        if (dto == null) {
            // taskInputStore 中没有时，用 taskStore 中的状态重建最小 dto
            log.info("[SelfAgent] taskInputStore 缺失，从 CopilotTaskStatusDto 重建 dto: taskId={}", taskId);
            dto = rebuildDtoFromStatus(taskId);
        }

        // 使用追问指定的 executionMode（未指定时为 CHAT）
        dto.setExecutionMode(followUpDto.getExecutionMode() != null
                ? followUpDto.getExecutionMode() : CopilotExecutionMode.CHAT);
        // The stored DTO is changed in place. Its user message becomes the reference-merged
        // follow-up text.
        dto.setUserMessage(runMessage);
        // A page catalog is only replaced when the follow-up carries a usable one; otherwise the
        // existing catalog stays.
        if (CopilotPageNavSupport.hasCatalog(followUpDto.getPageCatalog())) {
            dto.setPageCatalog(followUpDto.getPageCatalog());
            pageCatalogStore.put(taskId, followUpDto.getPageCatalog());
        }

        // dto 无 orgId 时用追问携带的身份回填，并同步到任务状态
        if (dto.getOrgId() == null && followUpDto.getOrgId() != null) {
            dto.setOrgId(followUpDto.getOrgId());
            dto.setOperatorId(followUpDto.getOperatorId());
            CopilotTaskStatusDto curStatus = taskStore.get(taskId);
            if (curStatus != null) {
                curStatus.setOrgId(followUpDto.getOrgId());
                curStatus.setOperatorId(followUpDto.getOperatorId());
                persistTask(curStatus);
            }
        }

        // 追问携带素材文件时就地预加载，生成的提示内容追加到本轮消息并合并进会话缓存
        List<CopilotMaterialFileDto> materials = followUpDto.getMaterialFiles();
        if (materials != null && !materials.isEmpty()) {
            boolean envPrepareNotice = sandboxService != null;
            if (envPrepareNotice) {
                agentSSEService.pushEvent(taskId, CopilotEventDto.envPrepareStart(taskId,
                        "正在上传 " + materials.size() + " 个素材文件到云电脑..."));
            }
            CopilotSandboxPreloader.DatasourceContext materialContext =
                    sandboxPreloader.preloadDatasourceToSandbox(taskId, materials);
            // An empty material prompt leaves both the run message and the cached context
            // unchanged.
            if (materialContext.datasourcePrompt != null && !materialContext.datasourcePrompt.isEmpty()) {
                runMessage = runMessage + "\n\n" + materialContext.datasourcePrompt.trim();
                // 合并而非覆盖已缓存的 datasourceContext
                CopilotSandboxPreloader.DatasourceContext cached = datasourceContextStore.get(taskId);
                // Appended straight onto the cached prompt with no separator. With no cached
                // context, the new prompt becomes the whole value.
                String base = (cached != null && cached.datasourcePrompt != null) ? cached.datasourcePrompt : "";
                datasourceContextStore.put(taskId,
                        new CopilotSandboxPreloader.DatasourceContext(base + materialContext.datasourcePrompt));
            }
            if (envPrepareNotice) {
                agentSSEService.pushEvent(taskId, CopilotEventDto.envPrepareReady(taskId,
                        List.of("素材文件 " + materials.size() + " 个")));
            }
        }

        // 规划阶段
        String planAwarePrompt = doPlanPhase(taskId, dto, runMessage, roundId);

        // 恢复上下文
        CopilotSandboxPreloader.SkillContext skillContext = skillContextStore.get(taskId);
        CopilotSandboxPreloader.DatasourceContext datasourceContext = datasourceContextStore.get(taskId);

        // 构建工具注册表
        CopilotEmitContext emitter = eventEmitter.createContext(taskId);
        ToolRegistry toolRegistry = agentToolRegistrar.buildToolRegistry(taskId, dto.getWorkDir(), dto.getOrgId(),
                dto.getOperatorId(), dto.getUserId(),
                skillContext != null ? skillContext.loadedSkills : null, emitter,
                dto.getMcpCategoryIds(), dto.getMcpServerIds(), dto.getConnectorIds(), taskAttributes(dto));

        // 构建 ReAct 配置并执行
        CopilotReActConfig config = modelConfig.buildConfig(taskId, dto, planAwarePrompt, skillContext, datasourceContext, roundId);
        CopilotReActResult result = reactEngine.run(config, toolRegistry, runMessage);

        // Follows the same order as executeTask: update the status, collect provenance, then push
        // the terminal event once.
        handleResult(taskId, result, /* pushTerminalEvent= */ false);
        provenanceService.collect(config, result);
        // 推送终态事件
        taskEvents.pushTerminalEvent(taskId, result);

        } catch (Exception e) {
            log.error("[SelfAgent] 追问执行异常: taskId={}", taskId, e);
            // failTask 内已推送 error 事件
            failTask(taskId, e.getMessage());
        } finally {
            steerMailbox.unregister(taskId);
            sandboxGate.releaseSandboxSessionQuietly(taskId);
        }
    }

    /**
     * 处理 ReAct 执行结果：映射到内存/持久化态。
     *
     * <p>取消时把会话标记为中断；成功时完成任务，否则标记失败。
     * {@code pushTerminalEvent} 决定是否由此处推送 complete/error 事件。</p>
     *
     * @param taskId            任务ID
     * @param result            ReAct 执行结果
     * @param pushTerminalEvent 是否推送终态事件
     */
    private void handleResult(String taskId, CopilotReActResult result, boolean pushTerminalEvent) {
        // A cancelled run leaves the in-memory status alone, since abortLocally already set it.
        // Only the session is recorded as interrupted.
        if (result.isCancelled()) {
            // 先尝试落中断快照，失败时直接在库中标记中断
            if (sessionRegistry != null && !sessionRegistry.flushInterrupted(taskId, "任务被取消")) {
                sessionRegistry.markInterruptedInDb(taskId, nodeLease == null ? null : nodeLease.nodeId(),
                        "任务被取消");
            }
            return;
        }
        if (result.isSuccess()) {
            completeTask(taskId, result.getText(), pushTerminalEvent);
        } else {
            failTask(taskId, result.getError(), pushTerminalEvent);
        }
    }

    /* ==================== 辅助方法 ==================== */

    /** 从 dto 组装传给工具注册器的任务属性；无任何属性时返回 null。 */
    private Map<String, Object> taskAttributes(CopilotCreateTaskDto dto) {
        // For example, a run ID of " r1 " with no domain codes gives {assistantRunId=r1}, and an
        // empty input gives null rather than an empty map.
        Map<String, Object> attributes = new HashMap<>();
        String runId = dto.getAssistantRunId();
        if (runId != null && !runId.isBlank()) {
            attributes.put("assistantRunId", runId.trim());
        }
        List<String> specDomains = dto.getSpecDomainCodes();
        if (specDomains != null && !specDomains.isEmpty()) {
            // List.copyOf takes a snapshot of the domain codes, so later changes to the DTO's list
            // do not reach the registry.
            attributes.put("specDomainCodes", List.copyOf(specDomains));
        }
        return attributes.isEmpty() ? null : attributes;
    }

    /**
     * 从 taskStore 中的任务状态重建最小 dto（workDir/modelId/orgId/operatorId/userId），
     * 其余字段为空。任务不在内存时返回空 dto。
     */
    public CopilotCreateTaskDto rebuildDtoFromStatus(String taskId) {
        // Absent tasks still produce a non-null DTO with every field empty.
        CopilotTaskStatusDto status = taskStore.get(taskId);
        CopilotCreateTaskDto dto = new CopilotCreateTaskDto();
        if (status != null) {
            dto.setWorkDir(status.getWorkDir());
            dto.setModelId(status.getModelId());
            dto.setOrgId(status.getOrgId());
            dto.setOperatorId(status.getOperatorId());
            dto.setUserId(status.getUserId());
        }
        return dto;
    }

    /**
     * Marks a RUNNING task COMPLETED. Any other state, such as CANCELLED after an abort, is left
     * as it is. The save runs inside the compute call, while this task's entry is held.
     */
    private void completeTask(String taskId, String lastText, boolean pushTerminalEvent) {
        taskStore.computeIfPresent(taskId, (id, status) -> {
            // 仅当仍处于 RUNNING 时标 COMPLETED，不覆写已有终态
            if (status.getStatus() == CopilotTaskStatus.RUNNING) {
                // A blank final text keeps the last message that was already recorded.
                if (lastText != null && !lastText.isBlank()) {
                    status.setLastMessage(truncate(lastText.trim(), 50));
                }
                status.setStatus(CopilotTaskStatus.COMPLETED);
                status.setCompletedAt(LocalDateTime.now());
                status.setReport("任务已完成");
                if (status.getCreatedAt() != null) {
                    status.setElapsedSeconds(Duration.between(status.getCreatedAt(), LocalDateTime.now()).getSeconds());
                }
                persistTask(status);
            }
            return status;
        });
        // 按需推送完成事件
        if (pushTerminalEvent) {
            // The completion event is pushed whether or not the status changed, but only when the
            // caller asks for it.
            agentSSEService.pushEvent(taskId, CopilotEventDto.complete(taskId, "任务执行完成", 0));
        }
        log.info("[SelfAgent] 任务完成: taskId={}", taskId);
    }

    /**
     * The default overload always pushes an error event. Exception paths use it so that the client
     * sees the failure.
     */
    private void failTask(String taskId, String errorMsg) {
        failTask(taskId, errorMsg, /* pushTerminalEvent= */ true);
    }

    /**
     * Like completeTask, this only changes RUNNING tasks. It records no report text.
     */
    private void failTask(String taskId, String errorMsg, boolean pushTerminalEvent) {
        taskStore.computeIfPresent(taskId, (id, status) -> {
            // 同 completeTask：仅当仍处于 RUNNING 时标 FAILED
            if (status.getStatus() == CopilotTaskStatus.RUNNING) {
                status.setStatus(CopilotTaskStatus.FAILED);
                status.setCompletedAt(LocalDateTime.now());
                if (status.getCreatedAt() != null) {
                    status.setElapsedSeconds(Duration.between(status.getCreatedAt(), LocalDateTime.now()).getSeconds());
                }
                persistTask(status);
            }
            return status;
        });
        if (pushTerminalEvent) {
            agentSSEService.pushEvent(taskId, CopilotEventDto.error(taskId, errorMsg));
        }
    }

    /**
     * Treats a missing entry as terminated, so runs whose task has been removed stop before doing
     * any work.
     */
    private boolean isTaskTerminated(String taskId) {
        CopilotTaskStatusDto status = taskStore.get(taskId);
        return status == null
                || status.getStatus() == CopilotTaskStatus.CANCELLED
                || status.getStatus() == CopilotTaskStatus.FAILED
                || status.getStatus() == CopilotTaskStatus.COMPLETED;
    }

    /**
     * 等待 SSE 订阅者建立：每 100ms 轮询一次，最多等待 10s，超时后记录告警并返回。
     */
    private void waitForSSEConnection(String taskId) throws InterruptedException {
        // Returns at once when a subscriber already exists. Otherwise it polls 100 times at 100
        // ms, about 10 seconds, then continues without one.
        int waitCount = 0;
        while (!agentSSEService.hasSubscribers(taskId)) {
            Thread.sleep(100L);
            waitCount++;
            if (waitCount >= 100) {
                log.warn("[SelfAgent] SSE 连接等待超时(10s): taskId={}", taskId);
                break;
            }
        }
    }

    /**
     * Returns an empty string for null. For example, "abcdefgh" with maxLen 5 becomes "abcde...",
     * so the result can be up to three characters longer than maxLen.
     */
    public String truncate(String text, int maxLen) {
        if (text == null) return "";
        return text.length() > maxLen ? text.substring(0, maxLen) + "..." : text;
    }

    /**
     * Each answer becomes a numbered line with its values joined by the enumeration comma. An item
     * with null values still takes a number with empty text.
     */
    private String formatClarificationAnswers(List<CopilotAnswerDto.ClarificationAnswerItem> answers) {
        if (answers == null || answers.isEmpty()) {
            return "用户未提供回答";
        }
        StringBuilder sb = new StringBuilder("用户回答：\n");
        for (int i = 0; i < answers.size(); i++) {
            CopilotAnswerDto.ClarificationAnswerItem a = answers.get(i);
            String joined = a.getValues() != null ? String.join("、", a.getValues()) : "";
            sb.append(i + 1).append(". ").append(joined).append("\n");
        }
        return sb.toString();
    }

    /**
     * Only an explicit false counts as skipped. A null flag is treated as completed, and each data
     * entry is written as "key: value" on its own line.
     */
    private String formatBusinessResult(CopilotAnswerDto.BusinessResult result) {
        if (result == null) {
            return "用户未完成业务操作";
        }
        if (Boolean.FALSE.equals(result.getConfirmed())) {
            return "用户跳过了业务操作"
                    + (result.getReason() != null ? "，原因：" + result.getReason() : "");
        }
        StringBuilder sb = new StringBuilder("用户已完成业务页面操作");
        if (result.getData() != null && !result.getData().isEmpty()) {
            sb.append("，操作结果：\n");
            for (Map.Entry<String, Object> entry : result.getData().entrySet()) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }
        return sb.toString();
    }

    /* ==================== 存储访问器 ==================== */

    public Map<String, CopilotTaskStatusDto> getTaskStore() { return taskStore; }
    /**
     * All four getters return the live concurrent maps, so changes made by callers are seen
     * directly by this class.
     */
    public Map<String, CopilotCreateTaskDto> getTaskInputStore() { return taskInputStore; }
    public Map<String, CopilotSandboxPreloader.SkillContext> getSkillContextStore() { return skillContextStore; }
    public Map<String, CopilotSandboxPreloader.DatasourceContext> getDatasourceContextStore() { return datasourceContextStore; }
}
