/*
 * Spring Boot application the tests start: it scans the scheduler package, registers mappers that
 * extend IBaseMapper, and enables SSO, data scope and table handling. Quartz auto-configuration is
 * excluded, so the Scheduler the tests inject is not Spring Boot's auto-configured one. It adds an
 * executor for the test job type that records each run in a shared queue, and a login endpoint
 * that puts an account into the session the API reads.
 */
package com.telletro.infra.harness.scheduler;

import cn.dev33.satoken.stp.StpUtil;
import com.telletro.infra.common.extend.datasource.enable.EnableInfraDataScope;
import com.telletro.infra.common.facade.enable.EnableActable;
import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.sso.enable.EnableInfraSsoApi;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;
import com.telletro.infra.harness.scheduler.executor.ScheduledJobExecutor;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The part as the service wires it (Quartz auto-configuration left out, as in HarnessBootApplication). */
@SpringBootApplication(exclude = QuartzAutoConfiguration.class)
@MapperScan(basePackages = "com.telletro.infra.harness.scheduler", markerInterface = IBaseMapper.class)
@EnableInfraSsoApi
@EnableInfraDataScope
@EnableActable
public class SchedulerTestApp {

    static final String ECHO = "test_echo";
    /**
     * Shared between the executor, which runs on scheduler threads, and the test thread; the
     * blocking queue lets awaitRun wait with a timeout, and the base class empties it before each
     * test.
     */
    static final BlockingQueue<ScheduledJobInstanceDto> RUNS = new LinkedBlockingQueue<>();

    /** An executor of jobType test_echo: records each run; input "fail" makes it throw. */
    @Bean
    ScheduledJobExecutor echoExecutor() {
        return new ScheduledJobExecutor() {
            public String jobType() {
                return ECHO;
            }

            public String execute(ScheduledJobInstanceDto instance) {
                // The failure check comes before recording, so a failing run never reaches RUNS.
                if ("fail".equals(instance.getInput())) {
                    throw new IllegalStateException("boom");
                }
                RUNS.add(instance);
                // The returned text is what the tests find in last_instance_id.
                return "run-" + instance.getJobId();
            }
        };
    }

    /** Signs a user in the way /seed/fake-login does, with the account in the session. */
    @RestController
    static class TestLoginController {
        @PostMapping("/test/login")
        public String login(@RequestParam long userId, @RequestParam long orgId) {
            // Creates the sa-token session; the account stored next is where the API reads
            // creator, organisation and operator, and operatorId equals the user id so tests can
            // expect it.
            StpUtil.login(userId);
            ManagerAccountDto account = new ManagerAccountDto();
            account.setId(userId);
            account.setOperatorId(userId);
            account.setOrgId(orgId);
            StpUtil.getSession().set(CurrentAccountJwt.CURRENT_ACCOUNT_DTO, account);
            // The token is returned as the plain body and sent back in the satoken header.
            return StpUtil.getTokenValue();
        }
    }
}
