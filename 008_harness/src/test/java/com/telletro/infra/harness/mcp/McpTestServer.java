/*
 * Runs an embedded Tomcat hosting two SDK MCP servers with the same two tools, one behind each
 * transport, so a proxy can be tested against either. The constructor builds each transport
 * provider, binds a synchronous server to it and maps the provider as an async servlet on its
 * paths. Only after both are mapped does it start Tomcat, and port() reports the bound port from
 * then on. stop shuts Tomcat down and destroys it. main runs the server standalone and blocks
 * until Tomcat shuts down.
 */
package com.telletro.infra.harness.mcp;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.transport.HttpServletSseServerTransportProvider;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/**
 * An MCP server on the SDK (io.modelcontextprotocol.sdk), on embedded Tomcat: Streamable HTTP at /mcp, SSE at /sse
 * (messages at /mcp/message). Tools: add(a, b) and reverse(text). By hand:
 * mvn -q -f 008_harness/pom.xml exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.telletro.infra.harness.mcp.McpTestServer -Dexec.args=8095
 */
public final class McpTestServer {

    private final Tomcat tomcat = new Tomcat();

    public McpTestServer(int port) throws Exception {
        tomcat.setPort(port);
        // Each instance gets its own temporary base directory, so several servers in one JVM do
        // not share a work directory.
        tomcat.setBaseDir(java.nio.file.Files.createTempDirectory("mcp-tomcat").toString());
        // Calling getConnector creates the default connector. Tomcat would otherwise open no port
        // on start.
        tomcat.getConnector();
        // Root context with no document base, since only servlets are served.
        Context ctx = tomcat.addContext("", null);

        var streamable = HttpServletStreamableServerTransportProvider.builder().mcpEndpoint("/mcp").build();
        // The built server is not kept. The provider, mapped below as a servlet, handles the
        // requests.
        McpServer.sync(streamable).serverInfo("test-mcp", "1.0").capabilities(caps()).tools(tools()).build();
        add(ctx, "streamable", streamable, "/mcp");

        var sse = HttpServletSseServerTransportProvider.builder().sseEndpoint("/sse").messageEndpoint("/mcp/message").build();
        McpServer.sync(sse).serverInfo("test-mcp-sse", "1.0").capabilities(caps()).tools(tools()).build();
        // The SSE provider serves both the event stream and the message posts, so both paths are
        // mapped to it.
        add(ctx, "sse", sse, "/sse", "/mcp/message");

        tomcat.start();
    }

    public int port() {
        // With port 0 this gives the port the OS chose, read from the connector after start.
        return tomcat.getConnector().getLocalPort();
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static void add(Context ctx, String name, jakarta.servlet.Servlet servlet, String... paths) {
        Wrapper w = Tomcat.addServlet(ctx, name, servlet);
        // Async support is needed because both transports hold responses open to stream events.
        w.setAsyncSupported(true);
        for (String p : paths) {
            ctx.addServletMappingDecoded(p, name);
        }
    }

    private static McpSchema.ServerCapabilities caps() {
        return McpSchema.ServerCapabilities.builder().tools(true).build();
    }

    private static List<SyncToolSpecification> tools() {
        var add = SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder().name("add").description("Adds two numbers")
                        .inputSchema(Map.of("type", "object", "properties", Map.of("a", Map.of("type", "number"),
                                "b", Map.of("type", "number")), "required", List.of("a", "b"))).build())
                .callHandler((ex, req) -> {
                    // Both arguments are cast to Number and summed as doubles. For example, 1 and
                    // 2 give the text {"sum":3.0}.
                    double sum = ((Number) req.arguments().get("a")).doubleValue() + ((Number) req.arguments().get("b")).doubleValue();
                    return text("{\"sum\":" + sum + "}");
                }).build();
        var reverse = SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder().name("reverse").description("Reverses a text")
                        .inputSchema(Map.of("type", "object", "properties", Map.of("text", Map.of("type", "string")))).build())
                .callHandler((ex, req) -> text(new StringBuilder(String.valueOf(req.arguments().get("text"))).reverse().toString()))
                .build();
        return List.of(add, reverse);
    }

    private static McpSchema.CallToolResult text(String text) {
        // Wraps the output as a single text content item, which is what the proxy reads as the
        // tool result.
        return McpSchema.CallToolResult.builder().content(List.of(new McpSchema.TextContent(text))).build();
    }

    public static void main(String[] args) throws Exception {
        // Uses the first argument as the port, or 8095 when none is given.
        McpTestServer server = new McpTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("MCP test server on port " + server.port() + ": /mcp (HTTP), /sse (SSE)");
        // Blocks main until Tomcat receives its shutdown command.
        server.tomcat.getServer().await();
    }
}
