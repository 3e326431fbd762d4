/*
 * Decides whether the current org and user may access a Copilot task or a stored file.
 * currentAccount builds an owner from CopilotOwnerContext and rejects it when org or user is
 * absent; each requireTask and requireArtifact pair either builds that account itself or reuses
 * one the caller already checked. Task access compares the owner returned by ICopilotTaskService
 * with the account. File access first asks MaterialFileService, then falls back to the task linked
 * to the artifact through CopilotRoundPersistService. Every refusal is logged and thrown as
 * CopilotTaskDeniedException.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.persist.CopilotRoundPersistService;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.telletro.infra.harness.copilot.service.MaterialFileService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copilot 任务 / 存储对象访问守卫。
 * <p>
 * 归属判断基于 {@link CopilotOwnerContext} 中的组织与用户上下文。
 */
@Slf4j
@Component
class CopilotTaskAccessGuard {

    /**
     * The same message covers both a missing task and one owned by someone else, so callers cannot
     * tell the two cases apart.
     */
    static final String TASK_DENIED_MSG = "任务不存在或无权访问";
    static final String ARTIFACT_DENIED_MSG = "文件不存在或无权访问";

    @Autowired
    private ICopilotTaskService agentTaskService;

    @Autowired
    private CopilotRoundPersistService roundPersist;

    @Autowired
    private MaterialFileService materialFileService;

    static CopilotTaskOwner currentAccount(String scene) {
        CopilotTaskOwner account = new CopilotTaskOwner(
                CopilotOwnerContext.orgId(),
                CopilotOwnerContext.accountId(),
                CopilotOwnerContext.operatorId());
        // Only org and user are checked for presence; the operator id is carried in the owner but
        // never required.
        if (!CopilotOwnerContext.isPresent(account.orgId(), account.userId())) {
            throw new CopilotTaskDeniedException("缺少组织或用户上下文，无法访问" + scene);
        }
        return account;
    }

    /** 校验当前用户是否拥有该任务；失败抛 {@link CopilotTaskDeniedException}。 */
    CopilotTaskOwner requireTask(String taskId) {
        CopilotTaskOwner account = currentAccount("任务");
        requireTask(taskId, account);
        return account;
    }

    /** 校验当前用户是否可读取/引用该存储对象。 */
    void requireArtifact(String storageId) {
        requireArtifact(storageId, currentAccount("文件"));
    }

    /** 使用调用方已验证的 account 校验任务访问。 */
    CopilotTaskOwner requireTask(String taskId, CopilotTaskOwner account) {
        // A null owner, from a blank id or from findOwner, is denied exactly like an ownership
        // mismatch.
        CopilotTaskOwner owner = resolveTaskOwner(taskId);
        if (owner != null && owner.isOwnedBy(account)) {
            return account;
        }
        log.warn("[CopilotAccess] 拒绝访问任务: taskId={}, orgId={}, accountId={}",
                taskId, account.orgId(), account.userId());
        throw new CopilotTaskDeniedException(TASK_DENIED_MSG);
    }

    /** 使用调用方已验证的 account 校验存储对象访问。 */
    void requireArtifact(String storageId, CopilotTaskOwner account) {
        // A null or blank storageId skips both lookups and falls through to the denial below.
        if (storageId != null && !storageId.isBlank()) {
            // Direct ownership of a material file is checked first; the task lookup runs only when
            // this check fails.
            if (materialFileService.isOwned(account.orgId(), account.userId(), storageId)) {
                return;
            }
            // If the artifact has no linked task id, resolveTaskOwner returns null and access is
            // denied.
            CopilotTaskOwner owner = resolveTaskOwner(roundPersist.findTaskIdByArtifact(storageId));
            if (owner != null && owner.isOwnedBy(account)) {
                return;
            }
        }
        log.warn("[CopilotAccess] 拒绝访问存储对象: storageId={}, orgId={}, accountId={}",
                storageId, account.orgId(), account.userId());
        throw new CopilotTaskDeniedException(ARTIFACT_DENIED_MSG);
    }

    /** 查询任务归属；taskId 为空时返回 null。 */
    private CopilotTaskOwner resolveTaskOwner(String taskId) {
        // Blank ids return early, so findOwner is never called with them.
        if (taskId == null || taskId.isBlank()) {
            return null;
        }
        return agentTaskService.findOwner(taskId);
    }
}
