/*
 * A static block starts the platform services, the vendors' services and an MCP server on ports
 * the OS picks. It then publishes the platform URL and the image endpoint as system properties.
 * Subclasses reach the application only through MockMvc. login obtains a token, call adds it as a
 * Bearer header and parses the JSON reply, and send also serializes a body. clearRows removes MCP
 * rows and test categories before each test.
 */
package com.telletro.infra.harness.mcp;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.harness.McpTestApp;
import com.telletro.infra.stubs.platform.PlatformServicesServer;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Context on MariaDB harness_test with the platform services, an MCP server and the vendors' services on localhost
 * (started once for all tests); MCP rows are cleared before each test.
 */
@SpringBootTest(classes = McpTestApp.class)
@AutoConfigureMockMvc
abstract class McpTestBase {

    static final HttpServer PLATFORM;
    static final HttpServer VENDORS;
    static final McpTestServer MCP;

    static {
        // A static initializer cannot throw checked exceptions. Any start failure is rethrown
        // unchecked, and the class then fails to initialize.
        try {
            PLATFORM = PlatformServicesServer.start(0);
            VENDORS = VendorStandIns.start();
            MCP = new McpTestServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Uses the port actually bound, since the servers were started on port 0.
        System.setProperty("telletro.platform.url", "http://127.0.0.1:" + PLATFORM.getAddress().getPort());
        // Image generation is pointed at the vendors' /v1 path, which the imageGenerator test
        // relies on.
        System.setProperty("agentsflex.image.endpoint", vendor("/v1"));
    }

    @Autowired MockMvc mvc;
    @Autowired ObjectMapper json;
    @Autowired JdbcTemplate jdbc;

    static String vendor(String path) {
        return "http://127.0.0.1:" + VENDORS.getAddress().getPort() + path;
    }

    static String mcp(String path) {
        return "http://127.0.0.1:" + MCP.port() + path;
    }

    @BeforeEach
    void clearRows() {
        jdbc.update("delete from mcp_tool");
        jdbc.update("delete from mcp_proxy_tool");
        jdbc.update("delete from mcp_proxy_server");
        // Only categories whose code starts with mcptest are removed, so categories made outside
        // these tests remain.
        jdbc.update("delete from harness_category where category_code like 'mcptest%'");
    }

    String login(long userId, long orgId) throws Exception {
        // The body of /test/login is the raw token text.
        return mvc.perform(post("/test/login").param("userId", "" + userId).param("orgId", "" + orgId))
                .andReturn().getResponse().getContentAsString();
    }

    JsonNode call(String token, MockHttpServletRequestBuilder req) throws Exception {
        // Every test reads code, msg or data from the JSON this returns.
        return json.readTree(mvc.perform(req.header("Authorization", "Bearer " + token)).andReturn().getResponse().getContentAsString());
    }

    JsonNode send(String token, MockHttpServletRequestBuilder req, Object body) throws Exception {
        // The body is serialized with the application's own ObjectMapper.
        return call(token, req.contentType("application/json").content(json.writeValueAsString(body)));
    }
}
