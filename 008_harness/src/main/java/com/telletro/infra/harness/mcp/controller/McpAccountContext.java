/*
 * Static helpers the MCP controllers use to read the tenant ID and operator ID from the current
 * request's JWT. Each lookup returns null instead of throwing when the token is absent or cannot
 * be read, and currentOrg further filters the tenant through OrgIsolationSupport.
 */
package com.telletro.infra.harness.mcp.controller;

import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;

import lombok.extern.slf4j.Slf4j;

/**
 * MCP Controller 通用工具：从 JWT 获取租户与操作者 ID。
 */
@Slf4j
final class McpAccountContext {

    private McpAccountContext() {}

    static Long orgId() {
        try {
            // The JWT is fetched twice, once for the null check and once for the read; any
            // exception is logged at debug level only.
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[McpAccount] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    static Long operatorId() {
        try {
            Long operatorId = CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOperatorId() : null;
            // A missing or zero operator ID falls back to the login user ID, which is itself
            // treated as absent when it is 0. For example, operator 0 with user 42 gives 42, and
            // both 0 gives null.
            if (operatorId == null || operatorId == 0) {
                Long loginId = CurrentAccountJwt.getUserId();
                operatorId = (loginId != null && loginId != 0) ? loginId : null;
            }
            return operatorId;
        } catch (Exception e) {
            log.debug("[McpAccount] 无法从 JWT 获取 operatorId: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 当前租户 ID（无有效租户时返回 null）
     */
    static Long currentOrg() {
        Long orgId = orgId();
        return OrgIsolationSupport.hasOrg(orgId) ? orgId : null;
    }
}
