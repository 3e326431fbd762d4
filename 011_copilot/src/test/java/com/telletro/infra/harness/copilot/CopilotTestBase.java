/*
 * Runs the copilot service on a random port with in-process LLM, platform and sandbox servers, and
 * gives its tests shared HTTP helpers. The static block starts the servers once, and the property
 * source points the service at their ports. Before each test, signIn marks the org paid and logs
 * in a new user, whose token every helper sends. A test creates a task, reads its SSE stream up to
 * a pausing event, then polls with awaitEnd before it sends a follow-up or an answer.
 */
package com.telletro.infra.harness.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.standin.llm.LlmServer;
import com.telletro.infra.stubs.opensandbox.OpenSandboxServer;
import com.telletro.infra.stubs.platform.PlatformServicesServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The service on a random port against MariaDB harness_test, with the LLM, platform (billing
 * unpaid unless a test pays) and OpenSandbox stand-ins in-process. Org 1101 is paid; each test
 * signs in as its own user there, so tasks never mix.
 */
@SpringBootTest(classes = CopilotTestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class CopilotTestBase {

    static final long ORG = 1101L;
    /** Events after which a task waits for the user or has stopped. */
    static final Set<String> PAUSE_EVENTS = Set.of("COMPLETE", "ERROR", "ABORT", "CLARIFICATION",
            "SENSITIVE_CONFIRM", "SCHEDULE_CONFIG");

    /**
     * These are static, so they start once, when the class is first loaded, and serve every
     * subclass; port 0 lets the system pick a free port, which is read back through getAddress.
     */
    static final HttpServer LLM;
    static final HttpServer PLATFORM;
    static final HttpServer SANDBOX;
    static final Path SANDBOX_ROOT;

    static {
        // A static initializer cannot throw a checked exception, so an IOException is wrapped, and
        // every test of the class then errors.
        try {
            LLM = LlmServer.start(0);
            PLATFORM = PlatformServicesServer.start(0, Files.createTempDirectory("copilot-platform"));
            SANDBOX = OpenSandboxServer.start(0);
            // toRealPath resolves any symbolic link in the temp path, so the tests write under the
            // same path string the service is given.
            SANDBOX_ROOT = Files.createTempDirectory("copilot-sandbox").toRealPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String llmUrl() {
        return "http://127.0.0.1:" + LLM.getAddress().getPort() + "/v1";
    }

    /**
     * Sets the service's URLs from the ports chosen above before the context starts; both sandbox
     * roots get one directory, since the tests, the sandbox server and the service all see the
     * same filesystem.
     */
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry r) {
        r.add("agent.llm.base-url", CopilotTestBase::llmUrl);
        r.add("telletro.platform.url", () -> "http://127.0.0.1:" + PLATFORM.getAddress().getPort());
        r.add("telletro.sandbox.host", () -> "127.0.0.1:" + SANDBOX.getAddress().getPort());
        r.add("telletro.sandbox.host-root-dir", SANDBOX_ROOT::toString);
        r.add("telletro.sandbox.root-dir", SANDBOX_ROOT::toString);
    }

    @LocalServerPort int port;
    @Autowired ObjectMapper json;
    final HttpClient http = HttpClient.newHttpClient();
    /**
     * Sent in the satoken header by every helper except login; a test may overwrite it to act as
     * another user.
     */
    String token;

    @BeforeEach
    void signIn() throws Exception {
        PlatformServicesServer.markPaid(ORG, new BigDecimal("1000"));
        // The id is (hash of the class name % 1000) * 100 plus nanoTime % 100: remainders 123 and
        // 45 give 1,100,000 + 12,300 + 45 = 1,112,345, and a negative hash with remainder -123
        // gives 1,087,745.
        token = login(ORG, 1100000L + getClass().getSimpleName().hashCode() % 1000 * 100 + (System.nanoTime() % 100));
    }

    String login(long orgId, long userId) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(uri("/test/login?userId=" + userId + "&orgId=" + orgId))
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        // Returns the raw body, which the test controller fills with the new token; the status
        // code is not checked.
        return http.send(req, HttpResponse.BodyHandlers.ofString()).body();
    }

    URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    JsonNode get(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(uri(path)).header("satoken", token).GET().build();
        return json.readTree(http.send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Closes the task's stream, then sends a follow-up, so the new round waits for the next subscriber. */
    JsonNode followUp(String taskId, String message) throws Exception {
        send("POST", "/api/copilot/task/" + taskId + "/close-stream", null);
        return send("POST", "/api/copilot/task/" + taskId + "/followup", Map.of("message", message));
    }

    /**
     * A null body goes out as an empty JSON object, and the JSON content type is set for every
     * method.
     */
    JsonNode send(String method, String path, Object body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(uri(path)).header("satoken", token)
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body == null ? Map.of() : body)))
                .build();
        return json.readTree(http.send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Creates a task; extra entries go into the request body. */
    String create(String message, Object... extra) throws Exception {
        // Map.of is immutable, so it is copied. extra holds key, value pairs, such as
        // "executionMode", "task", and a pair may replace userMessage or modelId; an odd count
        // throws ArrayIndexOutOfBoundsException.
        Map<String, Object> body = new LinkedHashMap<>(Map.of("userMessage", message, "modelId", "standin-chat"));
        for (int i = 0; i < extra.length; i += 2) {
            body.put((String) extra[i], extra[i + 1]);
        }
        JsonNode r = send("POST", "/api/copilot/task", body);
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.path("data").path("taskId").asText();
    }

    /** One SSE event: its type and data. */
    record Event(String type, JsonNode data) {
    }

    /**
     * Reads the task's SSE stream until an event of PAUSE_EVENTS arrives (or the timeout), and
     * returns the events read (heartbeats and token deltas left out).
     */
    List<Event> stream(String taskId) throws Exception {
        // With an input-stream handler, send returns once the headers arrive, so the body is read
        // on a pool thread while this thread waits.
        HttpRequest req = HttpRequest.newBuilder(uri("/api/copilot/task/" + taskId + "/stream"))
                .header("satoken", token).header("Accept", "text/event-stream").GET().build();
        HttpResponse<java.io.InputStream> resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        List<Event> events = new ArrayList<>();
        CompletableFuture<Void> reading = CompletableFuture.runAsync(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(resp.body(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Only data lines carry a payload; substring(5) keeps the leading space, which
                    // readTree skips.
                    if (!line.startsWith("data:")) continue;
                    JsonNode node = json.readTree(line.substring(5));
                    String type = node.path("eventType").asText(null);
                    // asText(null) gives null when eventType is absent, so untyped frames are
                    // dropped along with the deltas.
                    if (type == null || "TOKEN".equals(type) || "THINKING".equals(type)) continue;
                    synchronized (events) {
                        events.add(new Event(type, node.path("data")));
                    }
                    // Returning leaves the connection open; the finally block below closes it.
                    if (PAUSE_EVENTS.contains(type)) return;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try {
            // Past 30 s this throws TimeoutException; a read error comes wrapped in
            // ExecutionException.
            reading.get(30, TimeUnit.SECONDS);
        } finally {
            // Closing the body also ends a read that is still blocked after a timeout.
            resp.body().close();
        }
        return events;
    }

    static Event last(List<Event> events) {
        return events.getLast();
    }

    static Event first(List<Event> events, String type) {
        return events.stream().filter(e -> e.type().equals(type)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type + " in " + events));
    }

    JsonNode status(String taskId) throws Exception {
        return get("/api/copilot/task/" + taskId + "/status").path("data");
    }

    /** Polls the status until it leaves running (or 20 s). */
    JsonNode awaitEnd(String taskId) throws Exception {
        // Returns the last status read even if it is still running at the deadline, so callers
        // check it; a missing status reads as "" and returns at once.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        JsonNode s = status(taskId);
        while ("running".equals(s.path("status").asText()) && System.nanoTime() < deadline) {
            Thread.sleep(100);
            s = status(taskId);
        }
        return s;
    }
}
