/*
 * Package-private helpers that read the caller's org and operator from the current JWT for the
 * copilot controllers, turning any read failure into null. The presence checks here are what the
 * controllers run before touching owner-scoped data.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class CopilotOwnerContext {

    static final String MISSING_MSG = "缺少组织或用户上下文，无法访问智能体设置";

    private CopilotOwnerContext() {}

    static Long orgId() {
        try {
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[AgentOwner] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The account id is the operator id written as a decimal string, or null when no operator can
     * be resolved.
     */
    static String accountId() {
        Long operatorId = operatorId();
        return operatorId != null ? String.valueOf(operatorId) : null;
    }

    static Long operatorId() {
        try {
            Long operatorId = CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOperatorId() : null;
            // A null or zero operator id falls back to the login user id, and a zero login id also
            // counts as absent.
            if (operatorId == null || operatorId == 0L) {
                long loginId = CurrentAccountJwt.getUserId();
                operatorId = loginId != 0L ? loginId : null;
            }
            return operatorId;
        } catch (Exception e) {
            log.debug("[AgentOwner] 无法从 JWT 获取 operatorId: {}", e.getMessage());
            return null;
        }
    }

    static boolean isPresent(Long orgId, String accountId) {
        return OrgIsolationSupport.hasOrg(orgId) && accountId != null && !accountId.isBlank();
    }

    /**
     * This Long overload treats zero as absent, matching the fallback rule in operatorId.
     */
    static boolean isPresent(Long orgId, Long operatorId) {
        return OrgIsolationSupport.hasOrg(orgId) && operatorId != null && operatorId != 0L;
    }
}
