/*
 * Drives the provider endpoints through MockMvc with tokens from login, checking a provider's
 * lifecycle and the org boundary around it. The first test keeps one chain of state, so each
 * assertion depends on the calls before it. Alice creates two providers in org 31, then reads,
 * updates, deactivates and reactivates them. Bob tries them from org 32, and finally both are
 * deleted in one call. The other tests read the vendor list, then post a base URL, key and model
 * to /test and /fetch-models, checking the model's reply and the errors for a blank key, a wrong
 * server and no key.
 */
package com.telletro.infra.harness.llm;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/** The jobs of /api/infra/harness/llm/providers, signed in, against the LLM stand-in. */
class ProviderApiTest extends LlmTestBase {

    /**
     * Base path for every request in the class; each test appends the job, such as /create or
     * /detail/{id}.
     */
    static final String API = "/api/infra/harness/llm/providers";

    @Test
    void providersAreCreatedUpdatedSwitchedAndDeletedWithinTheOwnOrg() throws Exception {
        // login takes a user id and an org id; org 31 here is what detail later reports as orgId.
        String alice = login(301, 31);
        String chat = provider(alice, "chat-a");
        String asr = provider(alice, "asr-a", "category", "asr", "modelName", "standin-asr");
        // A create without baseUrl is answered in the body with a message that the base address is
        // empty, so the check reads msg rather than an HTTP status.
        JsonNode bad = send(alice, post(API + "/create"), Map.of("providerName", "x", "providerCode", "x", "modelName", "m"));
        assertEquals("API基础地址不能为空", bad.path("msg").asText());

        JsonNode created = call(alice, get(API + "/detail/" + chat)).path("data");
        // Fields not given when creating come back with defaults: status active and weight 100.
        assertEquals("active", created.path("status").asText());
        assertEquals(100, created.path("weight").asInt());
        assertEquals("31", created.path("orgId").asText());
        // The total of 2 counts chat-a and asr-a, which shows the rejected create added no row.
        assertEquals(2, call(alice, post(API + "/datatables")).path("total").asInt());

        // An update carrying only id and displayName changes that field, and the next read shows
        // modelName kept standin-chat, so omitted fields are not blanked.
        JsonNode updated = send(alice, put(API + "/update"), Map.of("id", chat, "displayName", "聊天"));
        assertEquals("聊天", updated.path("data").path("displayName").asText());
        assertEquals("standin-chat", call(alice, get(API + "/detail/" + chat)).path("data").path("modelName").asText());

        // active-models leaves out asr models and inactive ones
        JsonNode active = call(alice, get(API + "/active-models")).path("data");
        // Of the two providers, only chat-a is both active and not asr, hence a size of 1.
        assertEquals(1, active.size());
        assertEquals("chat-a", active.get(0).path("modelAlias").asText());
        assertEquals("停用成功", call(alice, put(API + "/deactivate/" + chat)).path("msg").asText());
        // Once chat-a is deactivated the list is empty, so the status filter alone removes it.
        assertEquals(0, call(alice, get(API + "/active-models")).path("data").size());
        assertEquals("激活成功", call(alice, put(API + "/activate/" + chat)).path("msg").asText());
        // After reactivation, the lookup by code standin finds chat-a again.
        assertEquals("chat-a", call(alice, get(API + "/code/standin")).path("data").path("modelAlias").asText());

        // Bob belongs to org 32, so he sees none of org 31's rows, and every job by id answers as
        // if the provider did not exist.
        String bob = login(302, 32);
        assertEquals(0, call(bob, post(API + "/datatables")).path("total").asInt());
        assertEquals("提供商不存在", call(bob, get(API + "/detail/" + chat)).path("msg").asText());
        assertEquals("提供商不存在", call(bob, delete(API + "/delete/" + chat)).path("msg").asText());
        assertEquals("提供商不存在", call(bob, put(API + "/deactivate/" + chat)).path("msg").asText());

        // Ids joined by a comma delete both providers in one call, which leaves a total of 0.
        assertEquals(200, call(alice, delete(API + "/delete/" + chat + "," + asr)).path("code").asInt());
        assertEquals(0, call(alice, post(API + "/datatables")).path("total").asInt());
    }

    @Test
    void providerTypesListTheKnownVendors() throws Exception {
        JsonNode types = call(login(301, 31), get(API + "/provider-types")).path("data");
        // Only the shape is checked: more than one vendor, each with a non-blank code and a models
        // field.
        assertTrue(types.size() > 1);
        for (JsonNode t : types) {
            assertFalse(t.path("code").asText().isBlank());
            assertTrue(t.has("models"));
        }
    }

    @Test
    void testCallsTheModelAndFetchModelsListsThem() throws Exception {
        String token = login(301, 31);
        // The expected output shows that the model server at llmUrl echoes the prompt, and that
        // /test sends ping.
        JsonNode ok = send(token, post(API + "/test"), Map.of("baseUrl", llmUrl(), "apiKey", "sk-test", "modelName", "standin-chat"));
        assertEquals(200, ok.path("code").asInt(), ok.toString());
        assertEquals("You said: ping", ok.path("data").path("modelOutput").asText());

        // A key of a single space counts as empty, and the error comes wrapped in the 测试异常 prefix.
        JsonNode wrongKey = send(token, post(API + "/test"), Map.of("baseUrl", llmUrl(), "apiKey", " ", "modelName", "standin-chat"));
        assertEquals("测试异常: API密钥不能为空", wrongKey.path("msg").asText());
        // A base URL on PLATFORM's port is answered with 404, and the message reports that
        // upstream status first.
        JsonNode wrongUrl = send(token, post(API + "/test"), Map.of("baseUrl", "http://127.0.0.1:" + PLATFORM.getAddress().getPort() + "/v1", "apiKey", "k", "modelName", "m"));
        assertTrue(wrongUrl.path("msg").asText().startsWith("上游API错误 404"), wrongUrl.toString());

        JsonNode models = send(token, post(API + "/fetch-models"), Map.of("baseUrl", llmUrl(), "apiKey", "sk-test"));
        // The server lists three models, with standin-chat first.
        assertEquals(3, models.path("data").size());
        assertEquals("standin-chat", models.path("data").get(0).asText());
        // Without apiKey the model server answers 401, and the message carries that HTTP status.
        JsonNode noKey = send(token, post(API + "/fetch-models"), Map.of("baseUrl", llmUrl()));
        assertTrue(noKey.path("msg").asText().contains("HTTP状态码: 401"), noKey.toString());
    }
}
