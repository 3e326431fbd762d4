/*
 * Identifies a task owner by org plus a user or operator id.
 */
package com.telletro.infra.harness.copilot.dto;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;

/**
 * 任务所有者（租户 + 用户/操作者身份）。
 */
public record CopilotTaskOwner(Long orgId, String userId, Long operatorId) {

    /**
     * The org must match first. After that, a non-blank userId match or a non-null operatorId
     * match is enough on its own.
     */
    public boolean isOwnedBy(CopilotTaskOwner account) {
        if (account == null) {
            return false;
        }
        if (!OrgIsolationSupport.sameOrg(this.orgId, account.orgId())) {
            return false;
        }
        return (hasText(this.userId) && this.userId.equals(account.userId()))
                || (this.operatorId != null && this.operatorId.equals(account.operatorId()));
    }

    /**
     * Needs an org and either a non-blank userId or a non-zero operatorId, so an operatorId of 0
     * alone fails.
     */
    public boolean isResolvable() {
        return OrgIsolationSupport.hasOrg(orgId)
                && (hasText(userId) || (operatorId != null && operatorId != 0L));
    }

    private static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }
}
