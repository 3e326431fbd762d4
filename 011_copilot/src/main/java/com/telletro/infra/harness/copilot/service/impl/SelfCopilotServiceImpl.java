/*
 * Serves copilot task requests on one cluster node and also receives control commands forwarded
 * from other nodes. Follow-up, abort, answer and steer first look up the task in the lifecycle's
 * in-memory task store. On a miss, routeToOwner asks the command bus to deliver the operation to
 * the node recorded as the task's owner. On that node, handle checks the local runtime and the
 * organization before calling the same lifecycle "Locally" methods. Task creation applies the
 * point-balance gate, registers status and input in memory, persists them, and only then hands
 * execution to the per-organization executor. Reads prefer live in-memory state, falling back to
 * or overlaying persisted rows, and deletion tears down in-memory stores, SSE state, the sandbox
 * session and persisted records.
 */
package com.telletro.infra.harness.copilot.service.impl;

import cn.hutool.core.util.IdUtil;

import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.cluster.CopilotClusterCommand;
import com.telletro.infra.harness.copilot.cluster.CopilotCommandBus;
import com.telletro.infra.harness.copilot.cluster.CopilotCommandReceiver;
import com.telletro.infra.harness.copilot.context.CopilotContextCompressor;
import com.telletro.infra.harness.copilot.dto.CopilotAnswerDto;
import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotFollowUpDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerAuditDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerResult;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.dto.CopilotTaskPageDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;
import com.telletro.infra.harness.copilot.engine.CopilotEventEmitter;
import com.telletro.infra.harness.copilot.engine.CopilotGracefulShutdownManager;
import com.telletro.infra.harness.copilot.engine.CopilotNodeLease;
import com.telletro.infra.harness.copilot.engine.CopilotReActEngine;
import com.telletro.infra.harness.copilot.engine.CopilotTaskExecutor;
import com.telletro.infra.harness.copilot.enums.CopilotTaskSource;
import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;
import com.telletro.infra.harness.copilot.hitl.CopilotHitlManager;
import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;
import com.telletro.infra.harness.copilot.persist.CopilotCommandRecordService;
import com.telletro.infra.harness.copilot.persist.CopilotProvenanceService;
import com.telletro.infra.harness.copilot.persist.CopilotSecurityEventService;
import com.telletro.infra.harness.copilot.persist.CopilotTaskPersistService;
import com.telletro.infra.harness.copilot.plan.CopilotPlanItemStore;
import com.telletro.infra.harness.copilot.service.CopilotMemoryService;
import com.telletro.infra.harness.copilot.service.CopilotQuotaRejectException;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.telletro.infra.harness.copilot.session.CopilotContextUsageStore;
import com.telletro.infra.harness.copilot.session.CopilotPageCatalogStore;
import com.telletro.infra.harness.copilot.session.CopilotSessionStore;
import com.telletro.infra.harness.copilot.stream.ICopilotSSEService;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.proxy.PointBalanceChecker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Has two roles: it implements the public task service, and it is the receiver that the command
 * bus calls with commands from other nodes. On the receiving side, results travel back as plain
 * string codes such as ok, rejected, not_local, org_mismatch, not_running, full and unknown_type.
 */
@Slf4j
@Service
public class SelfCopilotServiceImpl implements ICopilotTaskService, CopilotCommandReceiver {

    /**
     * Used only by deleteTask, which closes the task's live stream and recycles its SSE state.
     */
    @Autowired
    private ICopilotSSEService agentSSEService;

    /**
     * Every use here guards against null. Listing, steer audit and the local branch of deleteTask
     * also require isReady() before they touch persistence.
     */
    @Autowired
    private CopilotTaskPersistService persistService;

    /**
     * Command, security-event and provenance records are removed by task id in both branches of
     * deleteTask.
     */
    @Autowired
    private CopilotCommandRecordService commandRecordService;

    @Autowired
    private CopilotSecurityEventService securityEventService;

    @Autowired
    private CopilotProvenanceService provenanceService;

    /**
     * Used only to interrupt a running task before it is deleted.
     */
    @Autowired
    private CopilotReActEngine reactEngine;

    /**
     * Holds the per-task LLM message history that compressContext reads and replaces.
     */
    @Autowired
    private CopilotSessionStore sessionStore;

    /**
     * Per-task token usage snapshots: getTaskStatus reads them and compressContext updates them.
     */
    @Autowired
    private CopilotContextUsageStore contextUsageStore;

    /**
     * Filled from the create request's page catalog and cleared on delete.
     */
    @Autowired
    private CopilotPageCatalogStore pageCatalogStore;

    /**
     * Tracks pending human-in-the-loop interactions. It corrects waitingForInteraction for local
     * tasks and is cancelled on delete.
     */
    @Autowired
    private CopilotHitlManager hitlManager;

    @Autowired
    private CopilotPlanItemStore planItemStore;

    /**
     * Broadcasts the refreshed context usage after a manual compression.
     */
    @Autowired
    private CopilotEventEmitter eventEmitter;

    /**
     * Supplies token limits, the recent-message count to keep, token estimates and the forced
     * summarisation used by compressContext.
     */
    @Autowired
    private CopilotContextCompressor contextCompressor;

    /**
     * Runs tasks asynchronously under a per-organization concurrency quota. tryExecute reports
     * false when the quota is full.
     */
    @Autowired
    private CopilotTaskExecutor agentTaskExecutor;

    /** 集群节点租约：为多实例协调提供本节点身份，并探测目标节点存活 */
    @Autowired
    private CopilotNodeLease nodeLease;

    /** 集群指令总线：把跨节点控制操作按归属节点直达转发 */
    @Autowired
    private CopilotCommandBus commandBus;

    /**
     * Serializes command payloads on the sending node and parses them on the receiving node, so
     * both sides must use the same DTO type for a given command type.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Consulted after a task is stored and persisted, so a task refused during shutdown still ends
     * up recorded as FAILED.
     */
    @Autowired
    private CopilotGracefulShutdownManager shutdownManager;

    @Autowired
    private CopilotMemoryService agentMemoryService;

    @Autowired
    private CopilotToolRegistrar agentToolRegistrar;

    /**
     * Resolves the provider entity, API key, base URL and model name needed for manual
     * compression.
     */
    @Autowired
    private CopilotModelConfig modelConfig;

    @Autowired
    private CopilotSandboxGate sandboxGate;

    /**
     * Normalizes the requested spec domain codes before the request is stored and executed.
     */
    @Autowired
    private CopilotSpecPromptSupport specPromptSupport;

    /** 任务生命周期（创建-续跑-执行-收口）：控制门面在此之上做跨节点决策 */
    @Autowired
    private CopilotTaskLifecycle taskLifecycle;

    /** 积分余额检查器；可选注入，为 null 时不做余额门禁 */
    @Autowired(required = false)
    private PointBalanceChecker pointBalanceChecker;

    // —— 跨节点指令转发：本节点没有本地运行时时，把操作按归属节点直达转发 ——

    /**
     * 跨节点转发控制操作（追问/中止/交互回答/转向）：由 {@code handle} 在目标节点本地执行并返回结果码；
     * {@code type} 取值须与 {@link CopilotCommandReceiver#handle} 的 switch 分支保持一致。
     *
     * @return 返回 {@code null} 表示「未发生跨节点转发」（集群总线不可用、无组织上下文、任务无法定位归属节点、
     *         目标即本节点或入参序列化失败），调用方应退回本地处理；返回其余枚举值表示转发结果，定义见
     *         {@link CopilotCommandBus.Outcome}
     */
    private CopilotCommandBus.Outcome routeToOwner(String taskId, Long requesterOrgId, String type, Object payload) {
        // 总线不可用则无转发能力
        if (commandBus == null || !commandBus.available()) {
            // A null result, unlike any Outcome value, tells the caller that nothing was sent and
            // it should handle the operation locally.
            return null;
        }
        // 无组织上下文不做跨节点转发
        if (!OrgIsolationSupport.hasOrg(requesterOrgId)) {
            return null;
        }

        // The owner node comes from the persisted task record, so a task that was never persisted
        // or has no owner yields null and local handling.
        String ownerNode = persistService == null ? null : persistService.findOwnerNode(taskId);
        // Sending to this same node would only reach handle, which finds no runtime and answers
        // not_local. Returning null lets the caller rebuild or act locally instead.
        if (ownerNode == null || ownerNode.equals(nodeLease.nodeId())) {
            // 任务无归属节点记录，或归属即本节点：交由调用方本地处理
            return null;
        }

        // 探活：目标节点已失联 → 不发送，让调用方拉起本地重建
        if (nodeLease.check(ownerNode) == CopilotNodeLease.NodeLiveness.DEAD) {
            // The liveness check comes before serialization, so no payload is built for a node
            // already known to be dead.
            log.info("[SelfAgent] 归属节点已失联，转本地重建: type={}, taskId={}, deadNode={}", type, taskId, ownerNode);
            return CopilotCommandBus.Outcome.OWNER_DEAD;
        }

        // 序列化入参；序列化失败不转发，退回本地处理
        String payloadJson;
        try {
            // Abort passes a null payload, so payloadJson stays null and the receiving abort
            // branch never reads it.
            payloadJson = payload == null ? null : objectMapper.writeValueAsString(payload);
        } catch (Exception e) {
            log.warn("[SelfAgent] 指令入参序列化失败，退回本地处理: taskId={}, error={}", taskId, e.getMessage());
            return null;
        }

        // The sender's requester organization travels inside the command, and the target node
        // checks it against its own task in handle.
        CopilotCommandBus.Outcome outcome = commandBus.send(ownerNode,
                commandBus.command(type, taskId, requesterOrgId, payloadJson));
        log.info("[SelfAgent] 跨节点指令: type={}, taskId={}, targetNode={}, outcome={}",
                type, taskId, ownerNode, outcome);
        return outcome;
    }

    /**
     * 接收端执行：被集群总线投递到本节点的控制指令在此真正落地。
     * 安全边界：本机找不到该任务的运行时、或指令携带的组织与任务不符，一律拒绝。
     */
    @Override
    public String handle(CopilotClusterCommand command) {
        // A missing command or task id is reported with the same code as an unrecognized type
        // rather than throwing.
        if (command == null || command.getTaskId() == null) {
            return "unknown_type";
        }
        String taskId = command.getTaskId();

        // 安全边界一：本节点必须有该任务的运行时
        CopilotTaskStatusDto local = taskLifecycle.getTaskStore().get(taskId);
        // A command for a task without a runtime here, such as one already deleted or one whose
        // node changed, is refused with not_local.
        if (local == null) {
            log.warn("[SelfAgent] 收到指令但本节点无此任务: type={}, taskId={}", command.getType(), taskId);
            return "not_local";
        }
        // 安全边界二：指令携带的组织必须与本节点任务持有的组织一致
        if (!OrgIsolationSupport.sameOrg(local.getOrgId(), command.getOrgId())) {
            // The organization in the command must match the organization stored on the local
            // task. On a mismatch the command is refused and logged with its source node.
            log.error("[SelfAgent] 拒绝跨组织指令: type={}, taskId={}, taskOrg={}, cmdOrg={}, fromNode={}",
                    command.getType(), taskId, local.getOrgId(), command.getOrgId(), command.getFromNode());
            return "org_mismatch";
        }

        // A switch on a null String throws NullPointerException, so a missing type becomes an
        // empty string and falls to the default branch.
        String type = command.getType() == null ? "" : command.getType();
        return switch (type) {
            // Abort needs no payload; the other three types first deserialize their DTO from the
            // command.
            case "abort" -> taskLifecycle.abortLocally(taskId) ? "ok" : "rejected";
            case "answer" -> applyAnswerPayload(command, taskId);
            case "followup" -> applyFollowUpPayload(command, taskId);
            case "steer" -> applySteerPayload(command, taskId);
            default -> {
                log.warn("[SelfAgent] 未知指令类型: type={}, taskId={}", command.getType(), taskId);
                yield "unknown_type";
            }
        };
    }

    /**
     * An unreadable payload and a false local result both map to rejected, so the sender cannot
     * tell them apart.
     */
    private String applyAnswerPayload(CopilotClusterCommand command, String taskId) {
        CopilotAnswerDto dto = parseCommandPayload(command, CopilotAnswerDto.class);
        return dto == null ? "rejected" : (taskLifecycle.submitAnswerLocally(taskId, dto) ? "ok" : "rejected");
    }

    private String applyFollowUpPayload(CopilotClusterCommand command, String taskId) {
        CopilotFollowUpDto dto = parseCommandPayload(command, CopilotFollowUpDto.class);
        return dto == null ? "rejected" : (taskLifecycle.sendFollowUpLocally(taskId, dto) ? "ok" : "rejected");
    }

    /**
     * Steer keeps finer codes than answer and follow-up, so the sender can tell a finished task or
     * a full queue apart from a plain rejection.
     */
    private String applySteerPayload(CopilotClusterCommand command, String taskId) {
        CopilotSteerDto dto = parseCommandPayload(command, CopilotSteerDto.class);
        if (dto == null) {
            return "rejected";
        }
        // 转向结果码映射：accepted→ok，not_running→not_running，full→full，其余→rejected
        CopilotSteerResult result = taskLifecycle.steerLocally(taskId, dto);
        return switch (result.outcome()) {
            case "accepted" -> "ok";
            case "not_running" -> "not_running";
            case "full" -> "full";
            default -> "rejected";
        };
    }

    /**
     * An absent, blank or unparseable payload yields null, and each caller turns that into
     * rejected. For example, a steer command whose payload is an empty string is answered with
     * rejected.
     */
    private <T> T parseCommandPayload(CopilotClusterCommand command, Class<T> type) {
        if (command.getPayload() == null || command.getPayload().isBlank()) {
            log.warn("[SelfAgent] 指令缺少入参: type={}, taskId={}", command.getType(), command.getTaskId());
            return null;
        }
        try {
            return objectMapper.readValue(command.getPayload(), type);
        } catch (Exception e) {
            log.warn("[SelfAgent] 指令入参解析失败: type={}, taskId={}, error={}",
                    command.getType(), command.getTaskId(), e.getMessage());
            return null;
        }
    }

    /**
     * The balance gate runs before any id or state exists, so a CopilotQuotaRejectException leaves
     * nothing in memory or the database.
     */
    @Override
    public CopilotTaskStatusDto createTask(CopilotCreateTaskDto dto) {
        // 积分余额门禁：试用期过期或余额不足则拒绝创建任务
        assertQuotaAllowed(dto.getOrgId());
        // The normalized scope is written back into the request, so execution and the stored input
        // see the same codes.
        dto.setSpecDomainCodes(specPromptSupport.normalizeScope(dto.getSpecDomainCodes()));

        // The id is "task_" followed by a snowflake id string from Hutool.
        String taskId = "task_" + IdUtil.getSnowflakeNextIdStr();

        // 优先使用调用方显式传入的用户 ID，否则取当前登录用户 ID
        String currentUserId = (dto.getUserId() != null && !dto.getUserId().isBlank())
                ? dto.getUserId() : getCurrentUserId();
        // A non-blank userId from the request wins over the JWT user. A blank one is treated as
        // missing and replaced by getCurrentUserId(), which may also give null.
        if (currentUserId == null || currentUserId.isBlank()) {
            // 无 userId 依然可创建任务，但该任务通不过归属校验
            log.warn("[SelfAgent] 创建任务无归属用户，该任务将通不过任何归属校验: taskId={}, source={}",
                    taskId, dto.getSource());
        }
        // The resolved user, possibly null, is written into the request object so executeTask sees
        // the same owner as the status.
        dto.setUserId(currentUserId);

        CopilotTaskStatusDto status = new CopilotTaskStatusDto();
        status.setTaskId(taskId);
        // Title and last message both start as the user message cut down by taskLifecycle.truncate
        // with a limit of 50.
        status.setTitle(taskLifecycle.truncate(dto.getUserMessage(), 50));
        status.setLastMessage(taskLifecycle.truncate(dto.getUserMessage(), 50));
        status.setUserId(currentUserId);
        status.setStatus(CopilotTaskStatus.RUNNING);
        status.setWorkDir(dto.getWorkDir());
        status.setModelId(dto.getModelId());
        // With no source on the request, the task is recorded as HUMAN.
        status.setSource(dto.getSource() != null ? dto.getSource().getCode() : CopilotTaskSource.HUMAN.getCode());
        status.setScheduledJobId(dto.getScheduledJobId());
        status.setElapsedSeconds(0L);
        status.setCreatedAt(LocalDateTime.now());
        status.setWaitingForInteraction(false);
        status.setOrgId(dto.getOrgId());
        status.setOperatorId(dto.getOperatorId());

        // Status, input and page catalog are stored and persisted before the shutdown and quota
        // checks, so a refused task is still visible and is then re-persisted as FAILED instead of
        // staying RUNNING.
        taskLifecycle.getTaskStore().put(taskId, status);
        taskLifecycle.getTaskInputStore().put(taskId, dto);
        pageCatalogStore.put(taskId, dto.getPageCatalog());
        taskLifecycle.persistTask(status);

        log.info("[SelfAgent] 任务已创建: taskId={}, modelId={}", taskId, dto.getModelId());

        // 检查系统是否接受新任务；拒绝时标记失败并持久化，避免停机期间留下永远 RUNNING 的孤儿
        if (!shutdownManager.isAcceptingTasks()) {
            // The shutdown refusal returns the FAILED status normally instead of throwing, so
            // callers must inspect the returned status.
            status.setStatus(CopilotTaskStatus.FAILED);
            status.setCompletedAt(LocalDateTime.now());
            taskLifecycle.persistTask(status);
            log.warn("[SelfAgent] 系统正在关闭，拒绝任务: taskId={}", taskId);
            return status;
        }

        // 按组织并发额度异步执行；额度已满则标记失败
        final String finalTaskId = taskId;
        final CopilotCreateTaskDto finalDto = dto;
        // The lambda captures the effectively final copies, and executeTask runs later on the
        // executor. When tryExecute returns false nothing was scheduled, so the task is closed as
        // FAILED right away.
        if (!agentTaskExecutor.tryExecute(dto.getOrgId(), taskId, () -> taskLifecycle.executeTask(finalTaskId, finalDto))) {
            status.setStatus(CopilotTaskStatus.FAILED);
            status.setCompletedAt(LocalDateTime.now());
            taskLifecycle.persistTask(status);
            log.warn("[SelfAgent] 并发额度已满，拒绝任务: taskId={}, orgId={}", taskId, dto.getOrgId());
        }

        return status;
    }

    /**
     * 创建任务前的积分余额门禁。
     * <ul>
     *   <li>无 {@link PointBalanceChecker} Bean：放行</li>
     *   <li>缺 orgId：放行</li>
     *   <li>试用期已过期：抛 {@link CopilotQuotaRejectException}</li>
     *   <li>余额不足：抛 {@link CopilotQuotaRejectException}</li>
     * </ul>
     */
    private void assertQuotaAllowed(Long orgId) {
        // With no checker bean or no organization id, the gate is skipped entirely.
        if (pointBalanceChecker == null || orgId == null) {
            return;
        }
        // 试用期过期优先于余额判定
        if (pointBalanceChecker.isTrialExpired(orgId)) {
            // An expired trial is rejected even when the balance would be enough.
            log.warn("[SelfAgent] 试用期已过期，拒绝创建任务: orgId={}", orgId);
            throw new CopilotQuotaRejectException("试用期已结束，请开通正式服务后再使用 Agent 能力");
        }
        if (!pointBalanceChecker.hasEnoughPoints(orgId)) {
            // A null balance is shown as 0 in the rejection message.
            String balance = pointBalanceChecker.getPointsBalance(orgId);
            log.warn("[SelfAgent] 积分余额不足，拒绝创建任务: orgId={}, balance={}", orgId, balance);
            throw new CopilotQuotaRejectException(
                    "积分余额不足（当前余额: " + (balance != null ? balance : "0") + "），请充值后再创建任务");
        }
    }

    /**
     * Routing outcomes map as follows: APPLIED returns true; OWNER_DEAD or no forwarding rebuilds
     * the task locally and delivers the follow-up there; any other forwarded outcome returns
     * false.
     */
    @Override
    public boolean sendFollowUp(String taskId, CopilotFollowUpDto dto) {
        // 任务运行在别节点：追问按归属转发到真实执行端
        if (!taskLifecycle.getTaskStore().containsKey(taskId)) {
            // The request's organization id acts as the requester organization for the cross-node
            // check.
            CopilotCommandBus.Outcome outcome = routeToOwner(taskId, dto.getOrgId(), "followup", dto);
            if (outcome == CopilotCommandBus.Outcome.APPLIED) {
                return true;
            }
            if (outcome == CopilotCommandBus.Outcome.OWNER_DEAD) {
                // 归属节点已失联：拉起本地重建态承接本次追问
                return taskLifecycle.reviveAndFollowUpLocally(taskId, dto);
            }
            if (outcome != null) {
                // 转发但未生效：面向调用方当作未受理
                log.warn("[SelfAgent] 追问已转发但未生效: taskId={}, outcome={}", taskId, outcome);
                return false;
            }
            // 未发生转发：本地重建兜底
            return taskLifecycle.reviveAndFollowUpLocally(taskId, dto);
        }
        // The task is live here, so the follow-up goes straight to the local runtime.
        return taskLifecycle.sendFollowUpLocally(taskId, dto);
    }

    /**
     * 中止任务。本节点无该 taskId 运行时 → 按归属节点转发中止。
     */
    @Override
    public void abortTask(String taskId, Long requesterOrgId) {
        // When nothing was forwarded (outcome null), control falls through to abortLocally even
        // though the task is not in the local store.
        if (!taskLifecycle.getTaskStore().containsKey(taskId)) {
            CopilotCommandBus.Outcome outcome = routeToOwner(taskId, requesterOrgId, "abort", null);
            // A dead owner means its runtime is gone, so no local abort is attempted either.
            if (outcome == CopilotCommandBus.Outcome.OWNER_DEAD) {
                // 目标节点已失联：该任务的运行时随旧进程消失，无需转发
                log.info("[SelfAgent] 中止的目标节点已失联，任务已随旧进程终止，无需转发: taskId={}", taskId);
                return;
            }
            if (outcome != null) {
                if (outcome != CopilotCommandBus.Outcome.APPLIED) {
                    // 转发但未生效：打日志暴露状态失配
                    log.warn("[SelfAgent] 中止已转发但未生效: taskId={}, outcome={}", taskId, outcome);
                }
                // Any forwarded outcome ends here; a non-APPLIED result is only logged, and the
                // void method gives callers no signal.
                return;
            }
        }
        taskLifecycle.abortLocally(taskId);
    }

    @Override
    public void submitAnswer(String taskId, CopilotAnswerDto dto, Long requesterOrgId) {
        // 任务运行在别节点：交互回答按归属转发
        if (!taskLifecycle.getTaskStore().containsKey(taskId)) {
            // Same decision flow as abort: a dead owner drops the answer silently, a forwarded
            // result ends the call, and only a null outcome reaches submitAnswerLocally.
            CopilotCommandBus.Outcome outcome = routeToOwner(taskId, requesterOrgId, "answer", dto);
            if (outcome == CopilotCommandBus.Outcome.OWNER_DEAD) {
                // 目标节点已失联：回答无处投递，静默忽略
                log.info("[SelfAgent] 交互回答的目标节点已失联，任务已随之终止，回答无处投递，无需转发: taskId={}", taskId);
                return;
            }
            if (outcome != null) {
                if (outcome != CopilotCommandBus.Outcome.APPLIED) {
                    // 转发但未生效：打日志暴露投递落空
                    log.warn("[SelfAgent] 交互回答已转发但未生效: taskId={}, outcome={}", taskId, outcome);
                }
                return;
            }
        }
        // The boolean result of the local submit is discarded.
        taskLifecycle.submitAnswerLocally(taskId, dto);
    }

    /**
     * 转向：任务若运行在别节点，按归属转发到真实的运行时。转发未生效或目标节点已失联时返回 notRunning
     * （调用方据此改走追问续跑）。
     */
    @Override
    public CopilotSteerResult steerTask(String taskId, CopilotSteerDto dto) {
        // APPLIED yields queuedOnOwner. OWNER_DEAD and other forwarded outcomes yield notRunning,
        // and a null outcome reaches steerLocally.
        if (!taskLifecycle.getTaskStore().containsKey(taskId)) {
            CopilotCommandBus.Outcome outcome = routeToOwner(taskId, dto.getOrgId(), "steer", dto);
            if (outcome != null) {
                if (outcome == CopilotCommandBus.Outcome.APPLIED) {
                    return CopilotSteerResult.queuedOnOwner();
                }
                if (outcome == CopilotCommandBus.Outcome.OWNER_DEAD) {
                    // 目标节点已失联：转向投递落空 → 调用方按未运行任务降级为追问
                    log.info("[SelfAgent] 转向的目标节点已失联，按未运行降级为 followup: taskId={}", taskId);
                } else {
                    log.warn("[SelfAgent] 转向已转发但未生效: taskId={}, outcome={}", taskId, outcome);
                }
                return CopilotSteerResult.notRunning();
            }
        }
        return taskLifecycle.steerLocally(taskId, dto);
    }

    /** 转向审计：仅持久化就绪时可查，否则空列表 */
    @Override
    public List<CopilotSteerAuditDto> listSteerAudit(String taskId) {
        // An absent or not-ready persistence layer yields an empty immutable list rather than
        // null.
        return persistService != null && persistService.isReady()
                ? persistService.loadSteerAudit(taskId) : List.of();
    }

    @Override
    public SseEmitter subscribeEvents(String taskId) {
        // 本服务不提供事件订阅，恒返回 null
        return null;
    }

    @Override
    public CopilotTaskStatusDto getTaskStatus(String taskId) {
        // The in-memory store wins. The local flag records which source was used, because the
        // interaction fields and elapsed-time rules differ between the two.
        CopilotTaskStatusDto status = taskLifecycle.getTaskStore().get(taskId);
        boolean local = status != null;
        if (status == null) {
            status = persistService == null ? null : persistService.loadTask(taskId);
        }
        if (status == null) {
            // An unknown task id is reported as a FAILED placeholder titled "任务不存在" instead of
            // null, so callers never receive null here.
            CopilotTaskStatusDto notFound = new CopilotTaskStatusDto();
            notFound.setTaskId(taskId);
            notFound.setStatus(CopilotTaskStatus.FAILED);
            notFound.setTitle("任务不存在");
            return notFound;
        }

        // 仅本节点持有运行态时才可校正交互态；跨节点查询原样返回落库的视图字段
        if (local) {
            // For local tasks the waiting flag is recomputed from the HITL manager, and the
            // interaction type is refreshed only while something is pending.
            status.setWaitingForInteraction(hitlManager.hasPending(taskId));
            if (status.isWaitingForInteraction()) {
                CopilotHitlManager.PendingInteraction pending = hitlManager.getPending(taskId);
                // A pending entry may disappear between hasPending and getPending, so a null entry
                // clears the type.
                status.setPendingInteractionType(pending != null
                        ? pending.getInteractionType() : null);
            }
        } else if (!status.isWaitingForInteraction()) {
            // 持久化路径且非等待中：清空残留的交互类型
            status.setPendingInteractionType(null);
        }

        // 设置已运行时间
        if (local && status.getStatus() == CopilotTaskStatus.RUNNING && status.getCreatedAt() != null) {
            // Running local tasks get a live elapsed time. For example, a task created 90 seconds
            // ago reports 90.
            status.setElapsedSeconds(Duration.between(status.getCreatedAt(), LocalDateTime.now()).getSeconds());
        }
        // 终态任务用完成时间冻结耗时
        if (status.getStatus() == CopilotTaskStatus.COMPLETED
                || status.getStatus() == CopilotTaskStatus.FAILED
                || status.getStatus() == CopilotTaskStatus.CANCELLED) {
            // Terminal tasks freeze the elapsed time at completedAt minus createdAt. For example,
            // 10:00:00 to 10:02:30 gives 150 seconds, whatever the current time or source.
            if (status.getCreatedAt() != null && status.getCompletedAt() != null) {
                status.setElapsedSeconds(
                        Duration.between(status.getCreatedAt(), status.getCompletedAt()).getSeconds());
            }
        }

        // 上下文用量：有用量统计则用其；否则仅带配置的最大上下文 token
        int maxContextTokens = contextCompressor.maxContextTokens();
        // A usage snapshot with a max of 0 or less falls back to the compressor's configured
        // maximum. Without any snapshot, only that maximum is set and the other context fields
        // keep their previous values.
        CopilotContextUsageStore.Snapshot usage = contextUsageStore.get(taskId);
        if (usage != null) {
            status.setContextTokens(usage.getLastPromptTokens());
            status.setMaxContextTokens(usage.getMaxContextTokens() > 0 ? usage.getMaxContextTokens() : maxContextTokens);
            status.setSessionTotalTokens(usage.getSessionTotalTokens());
            status.setContextCompressed(usage.isCompressed());
            status.setContextCompressCount(usage.getCompressCount());
            status.setContextTokensApproximate(usage.isLastTokensApproximate());
        } else {
            status.setMaxContextTokens(maxContextTokens);
        }

        return status;
    }

    /**
     * 查任务归属：本节点命中直接读内存任务态，否则由持久化服务读回。
     */
    @Override
    public CopilotTaskOwner findOwner(String taskId) {
        // A local task answers from memory. Otherwise the persisted owner is used, or null when
        // there is no persistence service.
        CopilotTaskStatusDto status = taskLifecycle.getTaskStore().get(taskId);
        if (status != null) {
            return new CopilotTaskOwner(status.getOrgId(), status.getUserId(), status.getOperatorId());
        }
        return persistService == null ? null : persistService.findOwner(taskId);
    }

    /**
     * With persistence ready, the database page is returned with live local entries swapped in;
     * otherwise the lifecycle filters its in-memory tasks by the resolved owner.
     */
    @Override
    public List<CopilotTaskStatusDto> listTasks(CopilotTaskQueryDto query) {
        // 无有效归属上下文按空结果处理
        CopilotTaskOwner account = resolvableOwner(query);
        // A missing or unresolvable owner context yields an empty list instead of listing across
        // owners.
        if (account == null) {
            log.warn("[SelfAgent] 列表查询缺少归属上下文，按空结果处理");
            return Collections.emptyList();
        }
        if (persistService != null && persistService.isReady()) {
            List<CopilotTaskStatusDto> page = persistService.queryTasks(query);
            overlayLocalCopies(page);
            return page;
        }
        return taskLifecycle.listTasksFromMemory(query, account);
    }

    @Override
    public CopilotTaskPageDto listTasksPage(CopilotTaskQueryDto query) {
        // 无有效归属上下文按空信封处理
        CopilotTaskOwner account = resolvableOwner(query);
        if (account == null) {
            log.warn("[SelfAgent] 分页列表缺少归属上下文，按空信封处理");
            // A null query is replaced by a fresh one so the empty page still carries paging
            // parameters.
            return CopilotTaskPageDto.of(query == null ? new CopilotTaskQueryDto() : query, 0L, Collections.emptyList());
        }
        if (persistService != null && persistService.isReady()) {
            CopilotTaskPageDto page = persistService.queryTasksPage(query);
            // The returned rows list is overlaid in place, so the page object returns updated
            // entries.
            overlayLocalCopies(page.getRows());
            return page;
        }
        return taskLifecycle.listTasksPageFromMemory(query, account);
    }

    /** 有效归属：查询的归属上下文可解析时返回，否则 null */
    private CopilotTaskOwner resolvableOwner(CopilotTaskQueryDto query) {
        if (query == null) {
            return null;
        }
        CopilotTaskOwner account = query.ownerContext();
        // Only an owner context that reports itself resolvable is accepted; anything else returns
        // null and yields empty results.
        return account.isResolvable() ? account : null;
    }

    /** 持久化查询结果中本节点持有的任务，用内存中的实时状态原位替换 */
    private void overlayLocalCopies(List<CopilotTaskStatusDto> rows) {
        // Rows are replaced by index with the in-memory object, so the list must be mutable. For
        // example, a persisted RUNNING row whose task is held here is shown with its live status
        // and fields.
        for (int i = 0; i < rows.size(); i++) {
            CopilotTaskStatusDto localCopy = taskLifecycle.getTaskStore().get(rows.get(i).getTaskId());
            if (localCopy != null) {
                rows.set(i, localCopy);
            }
        }
    }

    @Override
    public Object getPendingInteraction(String taskId) {
        // Only tasks held on this node and flagged as waiting can expose interaction data; remote
        // or persisted-only tasks always yield null here.
        CopilotTaskStatusDto status = taskLifecycle.getTaskStore().get(taskId);
        if (status != null && status.isWaitingForInteraction()) {
            CopilotHitlManager.PendingInteraction pending = hitlManager.getPending(taskId);
            return pending != null ? pending.getInteractionData() : null;
        }
        return null;
    }

    @Override
    public boolean deleteTask(String taskId) {
        // A null or empty id is refused before any store is touched.
        if (taskId == null || taskId.isEmpty()) {
            return false;
        }
        CopilotTaskStatusDto status = taskLifecycle.getTaskStore().get(taskId);
        // Without a local runtime, only persisted rows and SSE state remain. Success then depends
        // solely on the database delete, which runs without the isReady check.
        if (status == null) {
            // 本地已无该任务：以 DB 删除结果为成败依据
            boolean dbDeleted = persistService != null && persistService.deleteTask(taskId);
            commandRecordService.deleteByTask(taskId);
            securityEventService.deleteByTask(taskId);
            provenanceService.deleteByTask(taskId);
            // 回收 SSE 状态
            agentSSEService.recycleTask(taskId);
            return dbDeleted;
        }

        // 若任务正在运行，先中断
        if (status.getStatus() == CopilotTaskStatus.RUNNING) {
            // A running task is interrupted and its pending interaction cancelled before its state
            // is removed, so execution does not keep writing into stores being cleared.
            reactEngine.interrupt(taskId);
            hitlManager.cancel(taskId);
        }

        // 先关闭 SSE 连接，再回收 SSE 状态
        agentSSEService.closeConnection(taskId);
        // The live stream is closed before its state is recycled, so the client connection is
        // ended rather than left orphaned.
        agentSSEService.recycleTask(taskId);

        // 释放沙箱会话
        sandboxGate.releaseSandboxSessionQuietly(taskId);

        // 清除内存状态
        taskLifecycle.getTaskStore().remove(taskId);
        // Every per-task in-memory store is cleared, and the HITL cancel runs again so a
        // non-running task waiting for input is also released.
        taskLifecycle.getTaskInputStore().remove(taskId);
        taskLifecycle.getSkillContextStore().remove(taskId);
        taskLifecycle.getDatasourceContextStore().remove(taskId);
        sessionStore.remove(taskId);
        contextUsageStore.remove(taskId);
        hitlManager.cancel(taskId);
        planItemStore.removeTask(taskId);
        pageCatalogStore.remove(taskId);
        agentToolRegistrar.removeTaskContext(taskId);

        // 删 DB：本地任务删除始终返回成功，DB 删除结果仅记入日志
        boolean dbDeleted = persistService != null && persistService.isReady() && persistService.deleteTask(taskId);
        // Local deletion returns true even when the database delete is skipped or fails; dbDeleted
        // only appears in the log.
        commandRecordService.deleteByTask(taskId);
        securityEventService.deleteByTask(taskId);
        provenanceService.deleteByTask(taskId);

        log.info("[SelfAgent] 任务已删除: taskId={}, dbDeleted={}", taskId, dbDeleted);
        return true;
    }

    @Override
    public boolean releaseSandboxSessionIfNotRunning(String taskId) {
        if (taskId == null || taskId.isEmpty()) {
            return false;
        }
        CopilotTaskStatusDto status = taskLifecycle.getTaskStore().get(taskId);
        // Only a local RUNNING task blocks the release. Unknown or finished tasks get a quiet
        // release and true.
        if (status != null && status.getStatus() == CopilotTaskStatus.RUNNING) {
            return false;
        }
        sandboxGate.releaseSandboxSessionQuietly(taskId);
        return true;
    }

    @Override
    public CopilotEventDto.ContextUsageData compressContext(String taskId) {
        // Each precondition failure throws IllegalStateException with a user-facing message, and
        // the session history is left unchanged.
        if (taskId == null || taskId.isEmpty()) {
            throw new IllegalStateException("任务 ID 为空");
        }
        CopilotTaskStatusDto status = taskLifecycle.getTaskStore().get(taskId);
        if (status == null) {
            throw new IllegalStateException("任务不存在或已被删除");
        }
        // Compression is refused while the task runs, so it cannot race with the engine writing to
        // the same history.
        if (status.getStatus() == CopilotTaskStatus.RUNNING) {
            throw new IllegalStateException("任务正在执行中，请等本轮结束后再压缩");
        }
        // An empty history after a restart is reported as nothing to compress.
        List<CopilotLlmMessage> history = sessionStore.get(taskId);
        if (history.isEmpty()) {
            throw new IllegalStateException("会话历史为空（服务可能已重启），无可压缩内容");
        }

        // 至少保留最近消息，且需要可总结的消息；否则明确告知原因
        int minSize = contextCompressor.keepRecentMessages() + 2;
        // The minimum is the kept recent messages plus two. For example, if keepRecentMessages()
        // returned 6, a history of 7 messages would be rejected and one of 8 accepted.
        if (history.size() < minSize) {
            throw new IllegalStateException(
                    String.format("会话历史仅 %d 条（不足 %d 条），暂无可压缩的旧消息", history.size(), minSize));
        }

        // 解析模型与 API Key
        CopilotCreateTaskDto dto = taskLifecycle.getTaskInputStore().get(taskId);
        // After a restart the original request may be gone, so it is rebuilt from the stored
        // status to resolve the model.
        if (dto == null) {
            dto = taskLifecycle.rebuildDtoFromStatus(taskId);
        }
        LlmModelProviderEntity provider = modelConfig.resolveProviderEntity(dto);
        String apiKey = modelConfig.resolveApiKey(provider);
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalStateException("未配置模型 API Key，无法生成上下文摘要");
        }

        // The token estimate before compression is taken first so the manual-compress metrics can
        // record the reduction.
        int estimatedBefore = contextCompressor.estimateTokens(history);
        List<CopilotLlmMessage> compressed;
        CopilotContextCompressor.CompressResult compressResult;
        try {
            // The session is replaced only after this call succeeds. Any exception is rethrown as
            // IllegalStateException with the cause's message, or its class name when the message
            // is blank.
            compressResult = contextCompressor.forceCompress(
                    history, modelConfig.resolveBaseUrl(provider), apiKey, modelConfig.resolveModel(provider, dto));
        } catch (Exception e) {
            // 摘要生成失败（网络/模型错误等）不落盘，明确告知且不影响现有会话
            log.warn("[SelfAgent] 手动压缩失败，保留原会话历史: taskId={}", taskId, e);
            String reason = (e.getMessage() == null || e.getMessage().isBlank())
                    ? e.getClass().getSimpleName() : e.getMessage();
            throw new IllegalStateException("压缩失败：" + reason + "（会话历史未发生任何变化）");
        }
        // An unchanged flag, a null list, or the very same list instance all count as no
        // compression, so nothing is written.
        if (compressResult.isUnchanged() || compressResult.getMessages() == null
                || compressResult.getMessages() == history) {
            throw new IllegalStateException("会话历史太短，暂无可压缩的旧消息");
        }
        compressed = compressResult.getMessages();
        int estimatedAfter = contextCompressor.estimateTokens(compressed);

        // 落盘 + 更新用量并广播
        sessionStore.set(taskId, compressed);
        // The new history is stored before the metrics are updated, so the context metrics and the
        // manual-compress delta describe the stored messages.
        contextUsageStore.setContextMetrics(
                taskId, contextCompressor.maxContextTokens(), contextCompressor.compressThresholdTokens(),
                estimatedAfter, compressed.size()
        );
        contextUsageStore.applyManualCompress(taskId, estimatedBefore, estimatedAfter);
        // Tokens spent on generating the summary are recorded as auxiliary usage only when the
        // compressor reports a positive total.
        if (compressResult.getSummaryTotalTokens() > 0) {
            contextUsageStore.recordAuxUsage(
                    taskId, compressResult.getSummaryPromptTokens(),
                    compressResult.getSummaryCompletionTokens(), compressResult.getSummaryTotalTokens());
        }
        // The same snapshot is both broadcast to subscribers and returned to the caller.
        CopilotEventDto.ContextUsageData usage = contextUsageStore.toEventData(taskId);
        eventEmitter.createContext(taskId).emitContextUsage(usage);

        log.info("[SelfAgent] 手动压缩上下文完成: taskId={}, {} 条 -> {} 条, 估算 {} -> {} token",
                taskId, history.size(), compressed.size(), estimatedBefore, estimatedAfter);
        return usage;
    }

    /**
     * 获取当前登录用户 ID（来自 JWT）
     *
     * @return 用户 ID 字符串，获取失败或为 0 时返回 null
     */
    private String getCurrentUserId() {
        try {
            // A user id of 0 is treated like a missing one. Any exception while reading the JWT,
            // such as no logged-in context, is logged at debug level and yields null.
            Long uid = CurrentAccountJwt.getUserId();
            return uid == null || uid == 0 ? null : String.valueOf(uid);
        } catch (Exception e) {
            log.debug("[SelfAgent] 无法从 JWT 获取用户 ID，本次创建将无归属", e);
            return null;
        }
    }

}
