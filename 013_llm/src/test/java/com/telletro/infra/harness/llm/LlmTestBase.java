package com.telletro.infra.harness.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.standin.asr.AsrServer;
import com.telletro.infra.standin.llm.LlmServer;
import com.telletro.infra.stubs.platform.PlatformServicesServer;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Context on MariaDB harness_test with points on; the LLM, ASR and platform stand-ins (billing
 * unpaid) run in-process. Orgs 31 and 32 are this part's; their rows are cleared per test.
 */
@SpringBootTest(classes = LlmTestApp.class)
@AutoConfigureMockMvc
abstract class LlmTestBase {

    static final HttpServer LLM;
    static final HttpServer PLATFORM;
    static final AsrServer ASR = AsrServer.start(0);

    static {
        try {
            LLM = LlmServer.start(0);
            PLATFORM = PlatformServicesServer.start(0);
        } catch (IOException e) {
            // Turns the checked start failure into an unchecked one, since a static initializer
            // cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    static String llmUrl() {
        return "http://127.0.0.1:" + LLM.getAddress().getPort() + "/v1";
    }

    static String asrUrl() {
        // The websocket inference URL placed into an asr model's configJson.
        return "ws://127.0.0.1:" + ASR.getPort() + "/api-ws/v1/inference";
    }

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry r) {
        r.add("telletro.platform.url", () -> "http://127.0.0.1:" + PLATFORM.getAddress().getPort());
    }

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired ObjectMapper json;

    @BeforeEach
    void reset() {
        // Billing goes back to unpaid before each test, so a markPaid in one test cannot leak into
        // the next.
        PlatformServicesServer.resetBilling();
        for (String table : new String[]{"llm_model_provider", "llm_model_pricing", "point_record", "harness_category",
                "skill_info", "skill_reference", "skill_script"}) {
            // Only rows of orgs 31 and 32 are removed from the org-scoped tables.
            jdbc.update("delete from " + table + " where org_id in (31, 32)");
        }
        for (String table : new String[]{"harness_default_config", "harness_speech_model_config", "harness_vision_model_config"}) {
            // The three config tables are emptied completely rather than filtered by org.
            jdbc.update("delete from " + table);
        }
    }

    /**
     * Returns the response body as the token: the test controller answers with the token value.
     */
    String login(long userId, long orgId) throws Exception {
        return mvc.perform(post("/test/login").param("userId", "" + userId).param("orgId", "" + orgId))
                .andReturn().getResponse().getContentAsString();
    }

    JsonNode call(String token, MockHttpServletRequestBuilder req) throws Exception {
        // Adds the token as the satoken header and parses the body as JSON whatever the HTTP
        // status. Tests read code and msg from that body.
        return json.readTree(mvc.perform(req.header("satoken", token)).andReturn().getResponse().getContentAsString());
    }

    JsonNode send(String token, MockHttpServletRequestBuilder req, Object body) throws Exception {
        // Serialises the body with the context's ObjectMapper and sends it as JSON.
        return call(token, req.contentType("application/json").content(json.writeValueAsString(body)));
    }

    /** Creates a provider in the signed-in org; extra entries override the chat defaults aimed at the LLM stand-in. */
    String provider(String token, String alias, Object... extra) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the extras have to be put into it.
        Map<String, Object> dto = new HashMap<>(Map.of("providerName", "Stand-in", "providerCode", "standin",
                "baseUrl", llmUrl(), "apiKey", "sk-test", "modelName", "standin-chat", "modelAlias", alias));
        // The extras are read as key-value pairs. For example, ("category", "asr", "modelName",
        // "fun-asr") replaces the two defaults. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < extra.length; i += 2) {
            dto.put((String) extra[i], extra[i + 1]);
        }
        JsonNode r = send(token, post("/api/infra/harness/llm/providers/create"), dto);
        // Fails the test on any code other than 200, then returns the new provider's id as text.
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.path("data").path("id").asText();
    }
}
