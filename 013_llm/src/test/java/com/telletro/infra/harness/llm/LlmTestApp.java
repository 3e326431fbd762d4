/*
 * Boots a Spring Boot context for the tests. It scans the LLM packages together with the points,
 * skills, service and adapter packages. MyBatis mapper scanning is limited to @Mapper-annotated
 * interfaces, and Forest HTTP clients are scanned in the adapter package. The enable annotations
 * switch on single sign-on, data scoping and Actable. A nested test-only controller gives tests a
 * way to sign in without the real login flow.
 */
package com.telletro.infra.harness.llm;

import cn.dev33.satoken.stp.StpUtil;
import com.dtflys.forest.springboot.annotation.ForestScan;
import com.telletro.infra.common.extend.datasource.enable.EnableInfraDataScope;
import com.telletro.infra.common.facade.enable.EnableActable;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.sso.enable.EnableInfraSsoApi;
import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The part as the service wires it, with the parts it uses: points (014), skills (017), categories and Forest clients (019). */
@SpringBootApplication(scanBasePackages = {"com.telletro.infra.harness.llm", "com.telletro.infra.harness.point",
        "com.telletro.infra.harness.skill", "com.telletro.infra.harness.service", "com.telletro.infra.harness.adapter"})
@MapperScan(basePackages = {"com.telletro.infra.harness.llm", "com.telletro.infra.harness.point",
        "com.telletro.infra.harness.skill", "com.telletro.infra.harness.mapper"}, annotationClass = Mapper.class)
@ForestScan(basePackages = "com.telletro.infra.harness.adapter")
@EnableInfraSsoApi
@EnableInfraDataScope
@EnableActable
public class LlmTestApp {

    /** Signs a user in the way /seed/fake-login does, with the account in the session. */
    @RestController
    static class TestLoginController {
        /**
         * Takes a user id and an org id as request parameters. It returns the Sa-Token token
         * value, which the tests send back in the satoken header.
         */
        @PostMapping("/test/login")
        public String login(@RequestParam long userId, @RequestParam long orgId) {
            // Login has to come first, because getSession and getTokenValue refer to the session
            // it opens.
            StpUtil.login(userId);
            ManagerAccountDto account = new ManagerAccountDto();
            account.setId(userId);
            account.setOperatorId(userId);
            account.setOrgId(orgId);
            // Stores the account, with its id, operator id and org id, under the key the
            // current-account lookup uses. The org given here becomes the caller's org for the
            // jobs the tests call.
            StpUtil.getSession().set(CurrentAccountJwt.CURRENT_ACCOUNT_DTO, account);
            return StpUtil.getTokenValue();
        }
    }
}
