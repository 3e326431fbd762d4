/*
 * Runs McpProxyClient against two peers. One is McpTestServer, a real SDK server that speaks both
 * transports. The other is a JDK HttpServer whose handlers script the protocol's edge cases. Both
 * start once in start and stop in stop. The long-lived SSE handlers block on CLOSE until stop
 * counts it down. /events publishes its response body in sseStream, and /msg handlers write
 * replies onto that same stream through the synchronized push. That is how a POSTed request gets
 * its answer over SSE.
 */
package com.telletro.infra.harness.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;

import com.telletro.infra.harness.mcp.proxy.McpProxyClient;
import com.telletro.infra.harness.mcp.proxy.RemoteToolInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The proxy's JSON-RPC against an MCP SDK server, over Streamable HTTP and SSE. */
class McpProxyClientTest {

    static McpTestServer server;
    /** Hand-made peers for the protocol's edge cases. */
    static HttpServer fake;
    /**
     * Counted down once in stop. Until then, /events and /silent keep their streams open.
     */
    static final CountDownLatch CLOSE = new CountDownLatch(1);
    /**
     * Records each /stream-body request's Mcp-Session-Id in order, as "null" when the header is
     * absent. It is copy-on-write because handler threads add entries while the test thread reads.
     */
    static final List<String> SESSION_HEADERS = new CopyOnWriteArrayList<>();
    /**
     * It is volatile because the /events thread sets it and /msg threads write to it. Only the
     * latest /events connection is kept, so a new one replaces the old.
     */
    static volatile OutputStream sseStream;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port, which server.port() reports later.
        server = new McpTestServer(0);
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool is needed because /events and /silent hold their threads until CLOSE. With
        // a single thread, the /msg posts would never be handled.
        fake.setExecutor(Executors.newCachedThreadPool());
        // Streamable HTTP answering as an event stream: two results (the last one counts) and a session id
        fake.createContext("/stream-body", ex -> {
            SESSION_HEADERS.add(String.valueOf(ex.getRequestHeaders().getFirst("Mcp-Session-Id")));
            ex.getResponseHeaders().add("Content-Type", "text/event-stream");
            ex.getResponseHeaders().add("Mcp-Session-Id", "s-1");
            // One body carries two results. The client must keep the last, so listTools yields the
            // tool named late.
            reply(ex, 200, "data: {\"jsonrpc\":\"2.0\",\"result\":{\"tools\":[]}}\n\n"
                    + "data: {\"jsonrpc\":\"2.0\",\"result\":{\"tools\":[{\"name\":\"late\"}]}}\n\n");
        });
        fake.createContext("/broken", ex -> reply(ex, 500, "down"));
        // reply sends -1 for an empty body, so the client gets a 200 with no body at all.
        fake.createContext("/empty", ex -> reply(ex, 200, ""));
        // SSE: a relative message endpoint; initialize is answered on the stream, tools/call is refused
        fake.createContext("/events", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/event-stream");
            // Length 0 selects chunked encoding, which leaves the stream open-ended.
            ex.sendResponseHeaders(200, 0);
            sseStream = ex.getResponseBody();
            // The endpoint is relative. The client must resolve /msg?sid=1 against the SSE URL's
            // host and port.
            push("event: endpoint\ndata: /msg?sid=1\n\n");
            await(ex);
        });
        fake.createContext("/msg", ex -> {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // tools/call gets a 400 with a body. The client must report it as "SSE POST 失败: HTTP
            // 400 - bad call".
            if ("tools/call".equals(req.getStr("method"))) {
                reply(ex, 400, "bad call");
                return;
            }
            // The POST is acknowledged with 202 and no body, and the result then goes out on the
            // stream under the request's id. Notifications carry no id, so they get no event.
            reply(ex, 202, "");
            if (req.containsKey("id")) {
                push("event: message\ndata: {\"jsonrpc\":\"2.0\",\"id\":" + req.get("id")
                        + ",\"result\":{\"serverInfo\":{\"name\":\"fake\"}}}\n\n");
            }
        });
        // SSE that never names its message endpoint
        fake.createContext("/silent", ex -> {
            ex.sendResponseHeaders(200, 0);
            // Sends only an SSE comment and never an endpoint event, so the client's wait for one
            // must time out.
            ex.getResponseBody().write(": ping\n\n".getBytes(StandardCharsets.UTF_8));
            ex.getResponseBody().flush();
            await(ex);
        });
        fake.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Releasing CLOSE first lets the blocked handlers close their exchanges before the servers
        // stop.
        CLOSE.countDown();
        fake.stop(0);
        server.stop();
    }

    static String fakeUrl(String path) {
        return "http://127.0.0.1:" + fake.getAddress().getPort() + path;
    }

    static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // To HttpServer, -1 means no body, while 0 would mean chunked and leave the response open.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /**
     * Synchronized so events from concurrent /msg handlers cannot interleave their bytes on the
     * shared stream.
     */
    static synchronized void push(String event) throws java.io.IOException {
        sseStream.write(event.getBytes(StandardCharsets.UTF_8));
        sseStream.flush();
    }

    /**
     * Blocks the handler thread until stop, then closes the exchange even if the thread was
     * interrupted.
     */
    static void await(HttpExchange ex) {
        try {
            CLOSE.await();
        } catch (InterruptedException ignored) {
        }
        ex.close();
    }

    @ParameterizedTest
    @CsvSource({"HTTP,/mcp", "SSE,/sse"})
    void handshakeListAndCall(String type, String path) {
        // Headers are given as JSON text, and the third argument names the transport.
        try (McpProxyClient client = new McpProxyClient("http://127.0.0.1:" + server.port() + path, "{\"X-Trace\":\"t1\"}", type)) {
            JSONObject init = client.initialize();
            assertNotNull(init.getJSONObject("serverInfo"), init.toString());
            List<RemoteToolInfo> tools = client.listTools();
            assertEquals(List.of("add", "reverse"), tools.stream().map(RemoteToolInfo::getName).sorted().toList());
            // b is 3.5, so the sum is 5.5. add's text {"sum":5.5} comes back as a JSONObject,
            // while reverse's plain text comes back as a String.
            Object sum = client.callTool("add", Map.of("a", 2, "b", 3.5));
            assertEquals(5.5, ((JSONObject) sum).getDouble("sum"));
            assertEquals("cba", client.callTool("reverse", Map.of("text", "abc")));
            // An unknown tool yields a JSON-RPC error, which the client raises as a
            // RuntimeException.
            RuntimeException e = assertThrows(RuntimeException.class, () -> client.callTool("nope", Map.of()));
            assertTrue(e.getMessage().contains("MCP 远程服务返回错误"), e.getMessage());
        }
    }

    @Test
    void httpTakesTheLastEventStreamResultAndKeepsTheSession() {
        // Unparseable header text and no transport argument. The client must still work, and here
        // it uses Streamable HTTP.
        try (McpProxyClient client = new McpProxyClient(fakeUrl("/stream-body"), "not json")) {
            assertEquals("late", client.listTools().getFirst().getName());
            client.listTools();
            // The first request carries no session id. The second must resend the s-1 returned by
            // the first.
            assertEquals(List.of("null", "s-1"), SESSION_HEADERS);
        }
    }

    @Test
    void httpFailuresAndBlankReplies() {
        try (McpProxyClient client = new McpProxyClient(fakeUrl("/broken"), null, "HTTP")) {
            RuntimeException e = assertThrows(RuntimeException.class, client::listTools);
            assertTrue(e.getMessage().startsWith("MCP 代理请求失败"), e.getMessage());
        }
        try (McpProxyClient client = new McpProxyClient(fakeUrl("/empty"), null, "HTTP")) {
            assertTrue(client.listTools().isEmpty());
            // An empty 200 reply gives an empty tool list and a null call result, not an
            // exception.
            assertEquals(null, client.callTool("x", null));
        }
    }

    @Test
    void sseResolvesARelativeEndpointAndReportsRefusedPosts() {
        // The transport name is in lower case, so the name must be matched without regard to case.
        try (McpProxyClient client = new McpProxyClient(fakeUrl("/events"), null, "sse")) {
            assertEquals("fake", client.initialize().getJSONObject("serverInfo").getStr("name"));
            RuntimeException e = assertThrows(RuntimeException.class, () -> client.callTool("add", Map.of()));
            assertTrue(e.getMessage().contains("SSE POST 失败: HTTP 400 - bad call"), e.getMessage());
        }
        try (McpProxyClient client = new McpProxyClient(fakeUrl("/no-such"), null, "SSE")) {
            RuntimeException e = assertThrows(RuntimeException.class, client::initialize);
            assertTrue(e.getMessage().contains("SSE 连接失败: HTTP 404"), e.getMessage());
        }
        // without initialize there is no stream to send on
        try (McpProxyClient client = new McpProxyClient(fakeUrl("/events"), null, "SSE")) {
            // Without initialize no stream is open, so any request fails at once with this
            // message.
            assertEquals("SSE 连接未建立", assertThrows(RuntimeException.class, client::listTools).getMessage());
        }
    }

    @Test
    void sseGivesUpWhenNoEndpointArrivesIn15Seconds() {
        // This test waits out the client's full endpoint timeout, about 15 seconds.
        try (McpProxyClient client = new McpProxyClient(fakeUrl("/silent"), null, "SSE")) {
            RuntimeException e = assertThrows(RuntimeException.class, client::initialize);
            assertEquals("SSE 连接超时：未能获取消息端点", e.getMessage());
        }
    }
}
