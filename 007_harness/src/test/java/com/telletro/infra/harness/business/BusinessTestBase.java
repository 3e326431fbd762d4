/*
 * Shared base for the business tests. A static block starts a stub platform server once per JVM on
 * a free port and publishes its URL as a system property. Before each test it draws a random
 * organisation id and signs in as that user and organisation. After each test it deletes that
 * organisation's rows (and those of org + 1) from the business and settings tables. The helpers
 * send JSON requests carrying the token and unwrap the platform's code/msg/data envelope.
 */
package com.telletro.infra.harness.business;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dev33.satoken.context.mock.SaTokenContextMockUtil;
import cn.dev33.satoken.stp.StpUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.stubs.platform.PlatformServicesServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** One context on MariaDB harness_test with the platform services on localhost; each test signs in to a fresh organisation. */
@SpringBootTest(classes = BusinessTestApp.class)
@AutoConfigureMockMvc
abstract class BusinessTestBase {

    /**
     * Static, so every subclass shares one server.
     */
    static final HttpServer PLATFORM;

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back just below.
            PLATFORM = PlatformServicesServer.start(0);
        } catch (Exception e) {
            // Wraps the checked failure, so the class fails to initialise and no test runs.
            throw new IllegalStateException(e);
        }
        System.setProperty("telletro.platform.url", "http://127.0.0.1:" + PLATFORM.getAddress().getPort());
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;

    final ObjectMapper json = new ObjectMapper();
    /**
     * Both a user id and an organisation id, since signIn uses the same number for both.
     */
    long org;
    String token;

    @BeforeEach
    void signIn() {
        // A random id in [1,000,000, 1,000,000,000) keeps tests apart from stray rows, though it
        // does not guarantee uniqueness.
        org = ThreadLocalRandom.current().nextLong(1_000_000, 1_000_000_000L);
        token = signIn(org, org);
    }

    @AfterEach
    void cleanUp() {
        for (String table : new String[]{"business_record", "business_field", "business_function", "business_group",
                "org_config", "spec_item", "spec_category"}) {
            // Clears rows for org and org + 1, so a test may use org + 1 as a second organisation
            // and still leave nothing behind.
            jdbc.update("delete from " + table + " where org_id in (?, ?)", org, org + 1);
        }
    }

    /**
     * Sa-Token calls need a request context, so the login runs inside a mock one. The account DTO
     * stored in the session is what later requests read as the current account. The array carries
     * the token out of the lambda, which cannot assign a local.
     */
    static String signIn(long userId, long orgId) {
        String[] token = new String[1];
        SaTokenContextMockUtil.setMockContext(() -> {
            StpUtil.login(userId);
            ManagerAccountDto account = new ManagerAccountDto();
            account.setId(userId);
            account.setOperatorId(userId);
            account.setOrgId(orgId);
            StpUtil.getSession().set(CurrentAccountJwt.CURRENT_ACCOUNT_DTO, account);
            token[0] = StpUtil.getTokenValue();
        });
        return token[0];
    }

    JsonNode call(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(request, token, body);
    }

    /**
     * Sends the token under Sa-Token's header name. The body is serialised only when non-null, as
     * with the publish PUT. The response is parsed whatever its HTTP status, and callers judge it
     * by the envelope's code.
     */
    JsonNode call(MockHttpServletRequestBuilder request, String as, Object body) throws Exception {
        request.header(StpUtil.getTokenName(), as);
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsBytes(body));
        }
        return json.readTree(mvc.perform(request).andReturn().getResponse().getContentAsByteArray());
    }

    static JsonNode ok(JsonNode result) {
        // The payload appears in the failure message, so a wrong code shows the server's reason.
        assertThat(result.path("code").asInt()).as(result.toString()).isEqualTo(200);
        return result;
    }

    static String error(JsonNode result) {
        assertThat(result.path("code").asInt()).as(result.toString()).isEqualTo(500);
        return result.path("msg").asText();
    }

    /**
     * Alternating key, value pairs, in insertion order. A non-String key throws
     * ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, Object> body(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A group, a structured function with a title field and a queryable number field, published; answers the function id. */
    String publishedFunction(String code) throws Exception {
        // Each step is ok-checked, so a failed create stops here. Ids are read as text from
        // data.id and passed on as strings.
        String group = ok(call(post("/api/infra/harness/businessGroup/create"), body("groupName", "客户管理"))).path("data").path("id").asText();
        String function = ok(call(post("/api/infra/harness/businessFunction/create"),
                body("groupId", group, "functionName", "客户登记", "functionCode", code, "kind", "STRUCTURED"))).path("data").path("id").asText();
        ok(call(post("/api/infra/harness/businessField/create"), body("functionId", function, "fieldCode", "customer_name",
                "fieldName", "客户名称", "fieldType", "TEXT", "required", 1, "isTitle", 1, "listVisible", 1, "queryable", 1)));
        ok(call(post("/api/infra/harness/businessField/create"), body("functionId", function, "fieldCode", "amount",
                "fieldName", "金额", "fieldType", "NUMBER", "listVisible", 1, "queryable", 1)));
        // Publish takes no body. The function is then live, which the data tools need.
        ok(call(put("/api/infra/harness/businessFunction/publish/" + function), null));
        return function;
    }

    static MockHttpServletRequestBuilder post(String url) {
        return MockMvcRequestBuilders.post(url);
    }

    static MockHttpServletRequestBuilder put(String url) {
        return MockMvcRequestBuilders.put(url);
    }

    static MockHttpServletRequestBuilder get(String url) {
        return MockMvcRequestBuilders.get(url);
    }

    static MockHttpServletRequestBuilder delete(String url) {
        return MockMvcRequestBuilders.delete(url);
    }
}
