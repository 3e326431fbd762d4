/*
 * Base for the Spring tests. It starts ConnectorTestApp with MockMvc and injects MockMvc,
 * JdbcTemplate and the context's ObjectMapper. reset empties the connector and execution tables
 * before each test. login, call, send and create chain together: a token from login is sent as the
 * satoken header, and bodies are parsed as JSON trees.
 */
package com.telletro.infra.harness.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Context on MariaDB harness_test with the outside systems up; connectors and executions reset per test. */
@SpringBootTest(classes = ConnectorTestApp.class)
@AutoConfigureMockMvc
abstract class ConnectorTestBase {

    static final String API = "/api/infra/harness/connector";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired ObjectMapper json;

    @BeforeEach
    void reset() {
        // Clears both tables so row counts and list totals in each test only reflect its own work.
        jdbc.update("delete from harness_connector");
        jdbc.update("delete from harness_connector_execution");
    }

    /**
     * Returns the raw response body, which is the token.
     */
    String login(long userId, long orgId) throws Exception {
        return mvc.perform(post("/test/login").param("userId", "" + userId).param("orgId", "" + orgId))
                .andReturn().getResponse().getContentAsString();
    }

    /**
     * Parses the body whatever the HTTP status, so callers read the outcome from the code and msg
     * fields.
     */
    JsonNode call(String token, MockHttpServletRequestBuilder req) throws Exception {
        return json.readTree(mvc.perform(req.header("satoken", token)).andReturn().getResponse().getContentAsString());
    }

    JsonNode send(String token, MockHttpServletRequestBuilder req, Object body) throws Exception {
        return call(token, req.contentType("application/json").content(json.writeValueAsString(body)));
    }

    /** Creates a connector of that type on the working config of OutsideSystems. */
    String create(String token, String code, String type, String visibility) throws Exception {
        // name and description are derived from the type, and config is the working config for
        // that type.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("connectorCode", code);
        body.put("connectorName", type + " connector");
        body.put("connectorType", type);
        body.put("visibility", visibility);
        body.put("description", "test " + type);
        body.put("config", OutsideSystems.config(type));
        JsonNode r = send(token, post(API), body);
        // Fails the test unless the body code is 200, and returns the connectorCode the server
        // echoes back.
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.path("data").path("connectorCode").asText();
    }
}
