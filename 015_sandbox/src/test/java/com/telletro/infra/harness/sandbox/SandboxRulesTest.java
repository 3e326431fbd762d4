/*
 * Checks the rules the sandbox service builds on, against the in-process OpenSandbox server:
 * session id validation, path sanitizing inside a session folder, the rewrite that keeps "cd /"
 * inside that folder, and how SandboxConnectionUtils and SandboxPool hand out and take back
 * sandboxes. One context, built from SandboxTestSupport's default settings, serves the whole class
 * and is closed after it. The broken-image test builds its own context, and the pool test builds
 * pools directly on the SDK. A session folder is root + "/" + session id, where root is the
 * temporary volume.
 */
package com.telletro.infra.harness.sandbox;

import com.alibaba.opensandbox.sandbox.Sandbox;
import com.alibaba.opensandbox.sandbox.config.ConnectionConfig;
import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxException;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.Execution;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.OutputMessage;
import com.alibaba.opensandbox.sandbox.domain.pool.AcquirePolicy;
import com.alibaba.opensandbox.sandbox.domain.pool.PoolCreationSpec;
import com.alibaba.opensandbox.sandbox.infrastructure.pool.InMemoryPoolStateStore;
import com.alibaba.opensandbox.sandbox.pool.SandboxPool;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.sandbox.service.impl.SandboxSessionGuard;
import com.telletro.infra.harness.sandbox.service.impl.SandboxSessionHolder;
import com.telletro.infra.harness.sandbox.utils.SandboxConnectionUtils;
import com.telletro.infra.harness.sandbox.utils.SandboxSessionManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The rules the sandbox jobs rest on: session ids, path checks, command rewriting, the pool. */
class SandboxRulesTest {

    /**
     * Shared by every test, so each test uses its own session id (p1, cd1) to keep sessions apart.
     */
    static AnnotationConfigApplicationContext ctx;
    static SandboxSessionGuard guard;
    static String root;

    @BeforeAll
    static void start() throws IOException {
        ctx = SandboxTestSupport.context(Map.of());
        guard = ctx.getBean(SandboxSessionGuard.class);
        root = SandboxTestSupport.volume.toString();
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void sessionGuardAcceptsOnlyShortPlainIds() {
        // Underscore, upper case, hyphen and digit are all accepted, and the folder is the root
        // joined with the id by one slash.
        assertThat(guard.getSessionSandboxDir("ab_C-1")).isEqualTo(root + "/ab_C-1");
        // An empty id gets INVALID_PARAM, a different code from the malformed ids below.
        assertThatThrownBy(() -> guard.validateSessionId("")).isInstanceOf(CustomSandboxException.class)
                .extracting(e -> ((CustomSandboxException) e).getError().getCode()).isEqualTo("INVALID_PARAM");
        // Parent traversal, a slash, a space and a 65-character id are each rejected with
        // INVALID_SESSION_ID.
        for (String bad : new String[]{"../x", "a/b", "a b", "x".repeat(65)}) {
            assertThatThrownBy(() -> guard.validateSessionId(bad)).isInstanceOf(CustomSandboxException.class)
                    .extracting(e -> ((CustomSandboxException) e).getError().getCode()).isEqualTo("INVALID_SESSION_ID");
        }
    }

    @Test
    void pathsStayInsideTheSessionFolder() {
        String dir = root + "/p1";
        // The path is normalized: "./" is dropped, "//" collapses, and "b/.." cancels out, leaving
        // dir/a/c.txt.
        assertThat(guard.validateAndGetSanitizedPath("p1", dir + "/./a//b/../c.txt")).isEqualTo(dir + "/a/c.txt");
        // A trailing slash resolves to the session folder itself, which is allowed.
        assertThat(guard.validateAndGetSanitizedPath("p1", dir + "/")).isEqualTo(dir);
        // "p1evil" starts with the same characters as "p1" and is still rejected, so a bare
        // string-prefix match would not pass. A relative path and an absolute path elsewhere are
        // rejected too.
        for (String outside : new String[]{dir + "/../p2/x.txt", root + "/p1evil/x.txt", "a.txt", "/etc/passwd"}) {
            assertThatThrownBy(() -> guard.validateAndGetSanitizedPath("p1", outside))
                    .isInstanceOf(CustomSandboxException.class)
                    .extracting(e -> ((CustomSandboxException) e).getError().getCode()).isEqualTo("PATH_ACCESS_DENIED");
        }
        // rejected before any sandbox is taken for the session
        SandboxService service = ctx.getBean(SandboxService.class);
        // The service gives the same out-of-folder rejection, checked here by its message text.
        assertThatThrownBy(() -> service.writeFileToSandbox("p1", dir + "/../p2/x.txt", "x".getBytes()))
                .isInstanceOf(CustomSandboxException.class).hasMessageContaining("禁止访问会话目录外的文件");
        // No session exists afterwards, so the check ran before a sandbox was acquired.
        assertThat(ctx.getBean(SandboxSessionManager.class).hasActiveSession("p1")).isFalse();
    }

    @Test
    void commandsCannotLeaveTheSessionFolderByCdRoot() {
        SandboxSessionHolder holder = ctx.getBean(SandboxSessionHolder.class);
        Sandbox sandbox = holder.getOrCreateSession("cd1");
        String dir = guard.getSessionSandboxDir("cd1");
        // The folder is made inside the sandbox first, so the cd commands below have a place to
        // land.
        holder.executeCommand(sandbox, "cd1", "mkdir -p " + dir);

        // The command says "cd /" yet pwd prints the session folder, so the holder rewrites a cd
        // to root before running it.
        Execution pwd = holder.executeCommand(sandbox, "cd1", "cd / && pwd");
        assertThat(pwd.getLogs().getStdout()).extracting(OutputMessage::getText).containsExactly(dir);
        // A cd straight into the session folder is left as it is and lands in the same place.
        Execution stay = holder.executeCommand(sandbox, "cd1", "cd " + dir + " && pwd");
        assertThat(stay.getLogs().getStdout()).extracting(OutputMessage::getText).containsExactly(dir);
    }

    @Test
    void connectionUtilsAcquireFromThePoolAndReleaseByKilling() {
        SandboxConnectionUtils utils = ctx.getBean(SandboxConnectionUtils.class);
        Sandbox sandbox = utils.acquireSandbox();
        assertThat(sandbox.commands().run("echo up").getLogs().getStdout()).extracting(OutputMessage::getText)
                .containsExactly("up");

        // Releasing kills the sandbox, so the SDK throws SandboxException on the next command.
        utils.releaseSandbox(sandbox);
        assertThatThrownBy(() -> sandbox.commands().run("echo gone")).isInstanceOf(SandboxException.class);
    }

    @Test
    void acquireFailsWhenThePoolCouldNotStart() throws IOException {
        // An empty image makes pool start-up fail. try-with-resources closes this second context
        // even when the assertion fails.
        try (AnnotationConfigApplicationContext broken =
                     SandboxTestSupport.context(Map.of("telletro.sandbox.image", ""))) {
            // Acquire reports the service's own SANDBOX_POOL_NOT_INIT code instead of an SDK
            // error.
            assertThatThrownBy(() -> broken.getBean(SandboxConnectionUtils.class).acquireSandbox())
                    .isInstanceOf(CustomSandboxException.class)
                    .extracting(e -> ((CustomSandboxException) e).getError().getCode()).isEqualTo("SANDBOX_POOL_NOT_INIT");
        }
    }

    @Test
    void poolHandsOutWarmSandboxesAndCreatesOrFailsWhenEmpty() throws Exception {
        // Points the SDK directly at the same in-process server, without going through the Spring
        // context.
        ConnectionConfig config = ConnectionConfig.builder()
                .domain("127.0.0.1:" + SandboxTestSupport.server.getAddress().getPort()).build();
        InMemoryPoolStateStore store = new InMemoryPoolStateStore();
        // maxIdle 1 means the pool keeps one warm sandbox ready.
        SandboxPool warm = pool("warm", 1, store, config);
        warm.start();
        try {
            waitForIdle(store, "warm", 1);
            Sandbox first = warm.acquire(Duration.ofSeconds(10), AcquirePolicy.FAIL_FAST);
            assertThat(first.commands().run("echo warm").getLogs().getStdout()).hasSize(1);
            // After the acquire the pool creates a replacement, so the idle count returns to one.
            waitForIdle(store, "warm", 1); // refilled after the acquire
            // The acquired sandbox left the pool when taken, so it is killed here.
            first.kill();
        } finally {
            warm.shutdown(true);
        }
        // shutdown(true) leaves no idle entries in the state store.
        assertThat(store.idleCount("warm")).isZero();

        // maxIdle 0 means this pool never warms a sandbox.
        SandboxPool empty = pool("empty", 0, new InMemoryPoolStateStore(), config);
        empty.start();
        try {
            // FAIL_FAST on an empty pool throws POOL_EMPTY instead of waiting out the ten seconds.
            assertThatThrownBy(() -> empty.acquire(Duration.ofSeconds(10), AcquirePolicy.FAIL_FAST))
                    .isInstanceOf(SandboxException.class)
                    .extracting(e -> ((SandboxException) e).getError().getCode()).isEqualTo(SandboxPool.POOL_EMPTY);
            // DIRECT_CREATE creates a sandbox when none is idle.
            Sandbox created = empty.acquire(Duration.ofSeconds(10), AcquirePolicy.DIRECT_CREATE);
            assertThat(created.commands().run("echo new").getLogs().getStdout()).hasSize(1);
            created.kill();
        } finally {
            empty.shutdown(true);
        }
    }

    private static SandboxPool pool(String name, int maxIdle, InMemoryPoolStateStore store, ConnectionConfig config) {
        return SandboxPool.builder().poolName(name).maxIdle(maxIdle).idleTimeout(Duration.ofMinutes(10))
                .warmupReadyTimeout(Duration.ofSeconds(10)).stateStore(store).connectionConfig(config)
                .creationSpec(PoolCreationSpec.builder().image("python:3.11-slim").build()).build();
    }

    /**
     * Polls at most 100 times, 50 ms apart, about 5 s in all. The final assertion needs an exact
     * match, so too many idle sandboxes also fail.
     */
    private static void waitForIdle(InMemoryPoolStateStore store, String pool, int count) throws InterruptedException {
        for (int i = 0; i < 100 && store.idleCount(pool) < count; i++) {
            Thread.sleep(50);
        }
        assertThat(store.idleCount(pool)).isEqualTo(count);
    }
}
