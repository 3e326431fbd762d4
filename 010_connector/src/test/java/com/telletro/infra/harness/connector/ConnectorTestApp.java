/*
 * Boots the connector package as a Spring Boot application for tests. Mappers are scanned by the
 * IBaseMapper marker, the toolkit's scanner and executor are imported, and SSO, data scope and
 * actable support are switched on. SandboxService is a Mockito mock backed by a temporary folder,
 * so file reads and writes land on local disk. A test-only login endpoint puts an account into the
 * Sa-Token session, so controllers see a signed-in user with an org.
 */
package com.telletro.infra.harness.connector;

import cn.dev33.satoken.stp.StpUtil;
import com.telletro.infra.common.extend.datasource.enable.EnableInfraDataScope;
import com.telletro.infra.common.facade.enable.EnableActable;
import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.sso.enable.EnableInfraSsoApi;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.toolkit.CopilotToolScanner;
import com.telletro.infra.harness.toolkit.ToolExecutor;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** The part as the service wires it, with the toolkit's scanner and executor and a sandbox on a local folder. */
@SpringBootApplication
@MapperScan(basePackages = "com.telletro.infra.harness.connector", markerInterface = IBaseMapper.class)
@Import({CopilotToolScanner.class, ToolExecutor.class})
@EnableInfraSsoApi
@EnableInfraDataScope
@EnableActable
public class ConnectorTestApp {

    // Created once when the class loads. A failure is rethrown unchecked, which fails class
    // loading and so the whole context.
    static final Path SANDBOX;

    static {
        try {
            SANDBOX = Files.createTempDirectory("connector-sandbox");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each task's workspace is a folder under SANDBOX; files are read and written there. */
    @Bean
    SandboxService sandboxService() throws Exception {
        SandboxService sandbox = mock(SandboxService.class);
        // Maps each session id to a subfolder of SANDBOX. The folder is not created here; writes
        // create parent folders themselves.
        when(sandbox.getSessionSandboxDir(anyString())).thenAnswer(i -> SANDBOX.resolve((String) i.getArgument(0)).toString());
        // The second argument is used as a complete file path and the first is ignored. Parent
        // folders are created before the bytes are written.
        doAnswer(i -> {
            Path p = Path.of((String) i.getArgument(1));
            Files.createDirectories(p.getParent());
            Files.write(p, (byte[]) i.getArgument(2));
            return null;
        }).when(sandbox).writeFileToSandbox(anyString(), anyString(), any());
        // A missing file gives null instead of throwing.
        when(sandbox.downloadFileFromSandbox(anyString(), anyString())).thenAnswer(i -> {
            Path p = Path.of((String) i.getArgument(1));
            return Files.exists(p) ? Files.readAllBytes(p) : null;
        });
        return sandbox;
    }

    /** Signs a user in the way /seed/fake-login does, with the account in the session. */
    @RestController
    static class TestLoginController {
        /**
         * After StpUtil.login, an account with id and operatorId both set to userId, plus the
         * given orgId, is stored under CURRENT_ACCOUNT_DTO. The response body is the bare token,
         * which ConnectorTestBase later sends in the satoken header.
         */
        @PostMapping("/test/login")
        public String login(@RequestParam long userId, @RequestParam long orgId) {
            StpUtil.login(userId);
            ManagerAccountDto account = new ManagerAccountDto();
            account.setId(userId);
            account.setOperatorId(userId);
            account.setOrgId(orgId);
            StpUtil.getSession().set(CurrentAccountJwt.CURRENT_ACCOUNT_DTO, account);
            return StpUtil.getTokenValue();
        }
    }
}
