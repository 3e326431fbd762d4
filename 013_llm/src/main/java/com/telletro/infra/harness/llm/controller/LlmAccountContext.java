/*
 * Reads the current account's org id and operator id from CurrentAccountJwt, turning a missing
 * login or any exception into null.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;

import lombok.extern.slf4j.Slf4j;

/**
 * 当前登录账号上下文。
 * <p>
 * 集中访问 {@code CurrentAccountJwt}。
 */
@Slf4j
final class LlmAccountContext {

    private LlmAccountContext() {
    }

    /** 当前登录账号所属组织 ID（无登录态返回 null） */
    static Long orgId() {
        try {
            // get() is called twice, once for the null check and once to read the org id.
            return CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOrgId() : null;
        } catch (Exception e) {
            log.debug("[LlmAccount] 无法从 JWT 获取 orgId: {}", e.getMessage());
            return null;
        }
    }

    /** 当前登录账号的操作者 ID（无登录态返回 null） */
    static Long operatorId() {
        try {
            Long operatorId = CurrentAccountJwt.get() != null ? CurrentAccountJwt.get().getOperatorId() : null;
            // An operator id of 0 counts as missing and falls back to the login user id; e.g.
            // operator 0 and user 42 gives 42, while both 0 gives null.
            if (operatorId == null || operatorId == 0L) {
                Long loginId = CurrentAccountJwt.getUserId();
                operatorId = (loginId != null && loginId != 0L) ? loginId : null;
            }
            return operatorId;
        } catch (Exception e) {
            log.debug("[LlmAccount] 无法从 JWT 获取 operatorId: {}", e.getMessage());
            return null;
        }
    }
}
