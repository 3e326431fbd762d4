package com.telletro.infra.harness.copilot;

import cn.dev33.satoken.stp.StpUtil;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.copilot.gate.ToolRule;
import com.telletro.infra.harness.toolkit.gate.GateDecision;
import com.telletro.infra.seed.domain.tool.SeedEchoToolProvider;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The service as 020_seed wires it (HarnessAutoConfiguration scans every harness part on the
 * classpath), with the seed_echo tool of 022 and one business rule for the tool gate.
 */
@SpringBootApplication(exclude = QuartzAutoConfiguration.class)
@Import(SeedEchoToolProvider.class)
public class CopilotTestApp {

    /** A business rule: seed_echo may not echo the word "forbidden". */
    @Bean
    ToolRule noForbiddenEcho() {
        return new ToolRule() {
            @Override
            public int order() {
                return 10;
            }

            @Override
            public GateDecision evaluate(com.telletro.infra.harness.toolkit.gate.ToolInvocation invocation) {
                return "seed_echo".equals(invocation.toolName()) && "forbidden".equals(invocation.args().get("text"))
                        ? GateDecision.deny("不允许回显 forbidden") : GateDecision.allow();
            }
        };
    }

    /** Signs a user in the way /seed/fake-login does, with the account in the session. */
    @RestController
    static class TestLoginController {
        @PostMapping("/test/login")
        public String login(@RequestParam long userId, @RequestParam long orgId) {
            StpUtil.login(userId);
            ManagerAccountDto account = new ManagerAccountDto();
            account.setId(userId);
            account.setOperatorId(userId);
            account.setUserId(String.valueOf(userId));
            account.setOrgId(orgId);
            StpUtil.getSession().set(CurrentAccountJwt.CURRENT_ACCOUNT_DTO, account);
            return StpUtil.getTokenValue();
        }
    }
}
