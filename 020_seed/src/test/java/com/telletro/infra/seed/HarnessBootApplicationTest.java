/*
 * Starts the whole Spring Boot application with MockMvc, a test database given by JDBC URL, and
 * sign-in credentials set through properties. The login helper posts to the local sign-in endpoint
 * and turns the returned token into a Bearer header, which the session endpoints then read.
 * Without that header they answer code 401 in the body. The test also covers the demo endpoint and
 * checks that seed_echo is scanned, passes schema validation and runs through ToolExecutor.
 */
package com.telletro.infra.seed;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telletro.infra.harness.toolkit.CopilotToolScanner;
import com.telletro.infra.harness.toolkit.ToolExecutor;
import com.telletro.infra.harness.toolkit.ToolRegistry;
import com.telletro.infra.harness.toolkit.schema.SchemaConverter;
import com.telletro.infra.harness.toolkit.schema.SchemaValidatorService;
import com.telletro.infra.seed.gateway.controller.LocalFakeLoginController;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/** The service as it is wired: local sign-in, the local account endpoints, the demo and the seed tool. */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/harness_test?createDatabaseIfNotExist=true",
        "harness.seed.credentials.username=alice",
        "harness.seed.credentials.password=secret"})
@AutoConfigureMockMvc
class HarnessBootApplicationTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper json;

    // Returns null when the reply has no token, so a refused sign-in can be asserted as null
    // instead of raising an error.
    private String login(String body) throws Exception {
        String reply = mvc.perform(post("/seed/fake-login").contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString();
        Object token = json.readValue(reply, Map.class).get("token");
        return token == null ? null : "Bearer " + token;
    }

    @Test
    void fakeLoginChecksConfiguredCredentialsAndFakeInfoReadsTheSession() throws Exception {
        // A wrong password gives no token, and fake-info without a header answers code 401.
        assertEquals(null, login("{\"username\":\"alice\",\"password\":\"wrong\"}"));
        mvc.perform(get("/seed/fake-info")).andExpect(jsonPath("$.code").value(401));

        // The right credentials give a session that reads back as the configured user with org id
        // 88888888.
        String bearer = login("{\"username\":\"alice\",\"password\":\"secret\"}");
        mvc.perform(get("/seed/fake-info").header("Authorization", bearer))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.user.loginName").value("alice"))
                .andExpect(jsonPath("$.user.orgId").value(88888888));
    }

    @Test
    void fakeLoginWithoutConfiguredCredentialsSignsAnyoneIn(@Autowired LocalFakeLoginController controller) throws Exception {
        // With an empty configured username, sign-in accepts any body, even {}, and signs in as
        // demo. The field is restored in finally because the controller belongs to the application
        // context that the other tests share.
        ReflectionTestUtils.setField(controller, "credentialsUsername", "");
        try {
            String bearer = login("{}");
            mvc.perform(get("/seed/fake-info").header("Authorization", bearer))
                    .andExpect(jsonPath("$.user.loginName").value("demo"));
        } finally {
            ReflectionTestUtils.setField(controller, "credentialsUsername", "alice");
        }
    }

    @Test
    void localAccountEndpointsReplaceThePlatformOnes() throws Exception {
        // getInfo needs a session just like fake-info; once signed in, it reports the user name
        // and *:*:* as the first permission.
        mvc.perform(get("/getInfo")).andExpect(jsonPath("$.code").value(401));
        String bearer = login("{\"username\":\"alice\",\"password\":\"secret\"}");
        mvc.perform(get("/getInfo").header("Authorization", bearer))
                .andExpect(jsonPath("$.user.userName").value("alice"))
                .andExpect(jsonPath("$.permissions[0]").value("*:*:*"));
        // getRouters answers with empty data even when no session header is sent.
        mvc.perform(get("/getRouters")).andExpect(jsonPath("$.data").isEmpty());
    }

    @Test
    void demoHelloGoesThroughDomainAndAdapter() throws Exception {
        // The reply has a domain part that contains the name and an adapter part.
        mvc.perform(get("/demo/hello").param("name", "Ann"))
                .andExpect(jsonPath("$.domain", containsString("name=Ann")))
                .andExpect(jsonPath("$.adapter", containsString("adapter")));
    }

    @Test
    void seedEchoIsScannedValidatedAndExecuted(@Autowired CopilotToolScanner scanner, @Autowired ToolExecutor executor,
                                               @Autowired SchemaValidatorService validator) {
        ToolRegistry registry = new ToolRegistry();
        // No context object is given (null, typed Void), and every category is accepted.
        scanner.registerTo("copilot", registry, null, Void.class, category -> true);
        Map<String, Object> schema = registry.definitionOf("seed_echo").getParameters();
        assertTrue(validator.validateToolArguments("seed_echo", Map.of("text", "hi"),
                SchemaConverter.convertToToolParameterSchema(schema)).isValid());
        assertEquals("[harness-domain] echo: hi", executor.execute(registry, "seed_echo", Map.of("text", "hi"), "t1").getOutput());
    }
}
