/*
 * Shared setup for the knowledge tests: one Spring context with MockMvc, plus an HTTP server
 * started in-process by MeilisearchServer that the search client talks to. Helpers log users in,
 * call endpoints, upload files, wait for parsing and drain the outbox. Each test starts from empty
 * knowledge tables and an empty index. The helpers return parsed JSON bodies without checking the
 * HTTP status, so tests inspect code and msg themselves.
 */
package com.telletro.infra.harness.knowledge;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meilisearch.sdk.Client;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.harness.knowledge.config.MeiliSearchConfig;
import com.telletro.infra.harness.knowledge.service.impl.IndexDispatcher;
import com.telletro.infra.stubs.meilisearch.MeilisearchServer;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.Map;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Context with MariaDB (harness_test) and the Meilisearch stand-in started in-process; tables and index emptied per test. */
@SpringBootTest(classes = KnowledgeTestApp.class)
@AutoConfigureMockMvc
abstract class KnowledgeTestBase {

    /**
     * Started once when the class loads, before the context is built, so its port is already known
     * when the property below is resolved. Port 0 lets the system choose a free port.
     */
    static final HttpServer MEILI = MeilisearchServer.start(0);

    @DynamicPropertySource
    static void meili(DynamicPropertyRegistry registry) {
        // Points meilisearch.host at the port the server actually got.
        registry.add("meilisearch.host", () -> "http://127.0.0.1:" + MEILI.getAddress().getPort());
    }

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired ObjectMapper json;
    @Autowired IndexDispatcher dispatcher;
    @Autowired Client meiliClient;
    @Autowired MeiliSearchConfig meiliConfig;

    @BeforeEach
    void emptyTablesAndIndex() throws Exception {
        for (String t : new String[]{"knowledge_base", "knowledge_document", "knowledge_document_segment",
                "knowledge_member", "index_outbox_event"}) {
            jdbc.update("delete from " + t);
        }
        meiliClient.waitForTask(meiliClient.index(meiliConfig.getIndexName()).deleteAllDocuments().getTaskUid());
    }

    String login(long userId, long orgId) throws Exception {
        return mvc.perform(post("/test/login").param("userId", "" + userId).param("orgId", "" + orgId))
                .andReturn().getResponse().getContentAsString();
    }

    /**
     * Puts the token in the satoken header and parses whatever body comes back, so error replies
     * also arrive as JSON for the caller to check.
     */
    JsonNode call(String token, MockHttpServletRequestBuilder req) throws Exception {
        String body = mvc.perform(req.header("satoken", token)).andReturn().getResponse().getContentAsString();
        return json.readTree(body);
    }

    JsonNode send(String token, MockHttpServletRequestBuilder req, Object body) throws Exception {
        return call(token, req.contentType("application/json").content(json.writeValueAsString(body)));
    }

    /**
     * Leaves out visibility and chunkSize when they are null, so the service defaults apply. The
     * id is read back by name, so base names must be unique within one test.
     */
    long createKb(String token, String name, String visibility, Integer chunkSize) throws Exception {
        Map<String, Object> kb = new java.util.HashMap<>(Map.of("knowledgeName", name));
        if (visibility != null) kb.put("visibility", visibility);
        if (chunkSize != null) kb.put("chunkSize", chunkSize);
        send(token, post("/api/infra/harness/knowledgeBase/save"), kb);
        return jdbc.queryForObject("select id from knowledge_base where knowledge_name = ?", Long.class, name);
    }

    JsonNode upload(String token, long kbId, String fileName, byte[] bytes) throws Exception {
        return call(token, multipart("/api/infra/harness/knowledgeDocument/uploadDoc")
                .file(new MockMultipartFile("file", fileName, "application/octet-stream", bytes))
                .param("knowledgeId", "" + kbId));
    }

    /** Waits until the background parse has left PENDING/PROCESSING; returns the status. */
    String awaitParsed(long docId) throws Exception {
        // Polls up to 200 times at 50 ms intervals, about 10 seconds, before failing the test.
        for (int i = 0; i < 200; i++) {
            String s = parseStatus(docId);
            if (!"PENDING".equals(s) && !"PROCESSING".equals(s)) return s;
            Thread.sleep(50);
        }
        throw new AssertionError("document " + docId + " still parsing");
    }

    String parseStatus(long docId) {
        return jdbc.queryForObject("select parse_status from knowledge_document where id = ?", String.class, docId);
    }

    /**
     * Runs the dispatcher five times, enough for events that need several passes; retries, for
     * instance, turn FAILED after three.
     */
    void drainOutbox() {
        for (int i = 0; i < 5; i++) dispatcher.dispatch();
    }
}
