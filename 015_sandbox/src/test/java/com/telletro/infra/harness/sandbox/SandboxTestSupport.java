/*
 * Starts the in-process OpenSandbox server and a temporary volume folder once per JVM, then builds
 * Spring contexts for the sandbox package against them. context() pairs the service's
 * telletro.sandbox settings with the server's port and the volume, applies overrides, scans the
 * package and refreshes. Every context shares the same server and volume, so tests keep apart by
 * session id. A shutdown hook deletes the volume when the JVM exits.
 */
package com.telletro.infra.harness.sandbox;

import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.stubs.opensandbox.OpenSandboxServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/** Starts the OpenSandbox stand-in in-process and wires the sandbox part as the service does. */
final class SandboxTestSupport {

    /**
     * Set once by startServer; tests read its port to configure clients.
     */
    static HttpServer server;
    /**
     * toRealPath resolves any symbolic links, so root strings built from this folder match real
     * paths.
     */
    static Path volume;

    private SandboxTestSupport() {
    }

    /**
     * synchronized together with the null check means concurrent callers start only one server and
     * one volume.
     */
    static synchronized void startServer() throws IOException {
        if (server == null) {
            server = OpenSandboxServer.start(0);
            volume = Files.createTempDirectory("sandbox-volume").toRealPath();
            // Registered only together with the first start, so the hook is added once.
            Runtime.getRuntime().addShutdownHook(new Thread(SandboxTestSupport::deleteVolume));
        }
    }

    /** The service's telletro.sandbox.* settings, pointed at the stand-in, with overrides. */
    static AnnotationConfigApplicationContext context(Map<String, Object> overrides) throws IOException {
        startServer();
        Map<String, Object> props = new HashMap<>();
        props.put("telletro.sandbox.enabled", "true");
        props.put("telletro.sandbox.host", "127.0.0.1:" + server.getAddress().getPort());
        props.put("telletro.sandbox.api-key", "local");
        props.put("telletro.sandbox.image", "python:3.11-slim");
        props.put("telletro.sandbox.host-root-dir", volume.toString());
        // Both root settings point at the same folder, so the service's session paths are paths in
        // the volume and compare equal to volume.toString() + "/" + id.
        props.put("telletro.sandbox.root-dir", volume.toString());
        // Overrides go in last, so a key given there replaces the default above.
        props.putAll(overrides);
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // addFirst gives these properties precedence over the environment's other sources.
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
        // Boot's shared conversion service adds converters, such as for Duration and DataSize, for
        // binding string settings to typed fields.
        ctx.getBeanFactory().setConversionService(ApplicationConversionService.getSharedInstance());
        ctx.scan("com.telletro.infra.harness.sandbox");
        ctx.refresh();
        return ctx;
    }

    private static void deleteVolume() {
        try (Stream<Path> walk = Files.walk(volume)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted. Failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // left in the temporary folder
        }
    }
}
