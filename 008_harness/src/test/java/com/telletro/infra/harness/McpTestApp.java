/*
 * Boots the harness for tests, with its mappers, Forest clients, SSO, data scope and table
 * auto-creation, plus a login endpoint. The tests call that endpoint to get a token tied to a
 * chosen user and organisation.
 */
package com.telletro.infra.harness;

import cn.dev33.satoken.stp.StpUtil;

import com.dtflys.forest.springboot.annotation.ForestScan;
import com.telletro.infra.common.extend.datasource.enable.EnableInfraDataScope;
import com.telletro.infra.common.facade.enable.EnableActable;
import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.sso.enable.EnableInfraSsoApi;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The harness parts as HarnessAutoConfiguration wires them (scan, mappers, Forest clients, SSO, data scope, actable). */
@SpringBootApplication
@MapperScan(basePackages = "com.telletro.infra.harness", markerInterface = IBaseMapper.class)
@ForestScan(basePackages = "com.telletro.infra.harness")
@EnableInfraSsoApi
@EnableInfraDataScope
@EnableActable
public class McpTestApp {

    /** Signs a user in the way /seed/fake-login does, with the account in the session. */
    @RestController
    static class TestLoginController {
        @PostMapping("/test/login")
        public String login(@RequestParam long userId, @RequestParam long orgId) {
            // Starts a Sa-Token session for userId. This must run first, because getSession and
            // getTokenValue below read the session and token it creates.
            StpUtil.login(userId);
            // The same id serves as both account id and operator id. The tests then separate
            // tenants by orgId alone, using 7 and 8.
            ManagerAccountDto account = new ManagerAccountDto();
            account.setId(userId);
            account.setOperatorId(userId);
            account.setOrgId(orgId);
            // Puts the account under the key the current-account lookup reads. Requests carrying
            // this token then act as this user within orgId.
            StpUtil.getSession().set(CurrentAccountJwt.CURRENT_ACCOUNT_DTO, account);
            // Returns the token as the plain response body. McpTestBase.login reads that body and
            // sends it back as a Bearer header.
            return StpUtil.getTokenValue();
        }
    }
}
