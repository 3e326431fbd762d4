/*
 * Checks the three organisation-level model settings. Each test signs in as Alice of org 31,
 * creates providers through the test base, and saves, reads and, for the default config, resets
 * the setting. The default config must refuse asr models and models of another org. The speech
 * config reports whether speech input is ready and why not. The vision config keeps the chosen
 * model. Every save of a provider from org 32 is refused with a message naming the kind of model.
 */
package com.telletro.infra.harness.llm;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/** The jobs of /api/infra/harness/config/default, /speech-model and /vision-model. */
class ConfigApiTest extends LlmTestBase {

    static final String CFG = "/api/infra/harness/config";

    @Test
    void defaultConfigIsSavedReadAndResetAndRefusesForeignOrAsrModels() throws Exception {
        String alice = login(301, 31);
        // With no saved config, modelId comes back as null rather than missing.
        assertTrue(call(alice, get(CFG + "/default/config")).path("data").path("modelId").isNull());
        String chat = provider(alice, "chat-a");
        String asr = provider(alice, "asr-a", "category", "asr");
        // Inserts a live skill row of org 31 straight into the table, so id 3101 can be turned
        // into a skill name.
        jdbc.update("insert into skill_info (id, skill_name, org_id, has_delete) values (?, '写周报', 31, 0)", 3101L);

        // skillIds mixes the stored id 3101 with the plain name "web-search". When read back, the
        // stored id becomes its skill name and the plain name stays as given. mcpServerIds, which
        // are never sent, come back as an empty array.
        JsonNode saved = send(alice, post(CFG + "/default/save-config"), Map.of("modelId", chat,
                "skillIds", List.of("3101", "web-search"), "mcpCategoryIds", List.of("9")));
        assertEquals(200, saved.path("code").asInt(), saved.toString());
        JsonNode cfg = call(alice, get(CFG + "/default/config")).path("data");
        assertEquals("chat-a", cfg.path("modelAlias").asText());
        assertEquals("[\"写周报\",\"web-search\"]", cfg.path("skillNames").toString());
        assertEquals("[\"9\"]", cfg.path("mcpCategoryIds").toString());
        assertEquals(0, cfg.path("mcpServerIds").size());

        // An asr-category model is refused as the default, with a message containing "ASR".
        assertTrue(send(alice, post(CFG + "/default/save-config"), Map.of("modelId", asr)).path("msg").asText().contains("ASR"));
        String foreign = provider(login(302, 32), "chat-b");
        assertEquals("默认模型不属于当前组织，请从本组织的模型列表里选择",
                send(alice, post(CFG + "/default/save-config"), Map.of("modelId", foreign)).path("msg").asText());
        // The refused saves leave the earlier default model in place.
        assertEquals(chat, call(alice, get(CFG + "/default/config")).path("data").path("modelId").asText());

        call(alice, post(CFG + "/default/reset-config"));
        // Reset clears the config, so modelId is null again.
        assertTrue(call(alice, get(CFG + "/default/config")).path("data").path("modelId").isNull());
    }

    @Test
    void speechModelConfigSaysWhetherSpeechInputIsReady() throws Exception {
        String alice = login(301, 31);
        JsonNode off = call(alice, get(CFG + "/speech-model/config")).path("data");
        assertFalse(off.path("enabled").asBoolean());
        // Without a saved speech config, speech input is off and the reason says it is not
        // enabled.
        assertEquals("语音输入未启用", off.path("reason").asText());

        String chat = provider(alice, "chat-a");
        // Saving a chat model is accepted, but reading the config then reports that the model is
        // not in the asr category.
        send(alice, post(CFG + "/speech-model/save-config"), Map.of("enabled", true, "selectedModelId", chat));
        assertEquals("所选模型不是语音识别（asr）分类，请在语音识别模型页重新选择",
                call(alice, get(CFG + "/speech-model/config")).path("data").path("reason").asText());

        String asr = provider(alice, "asr-a", "category", "asr", "modelName", "fun-asr");
        // This save omits enabled. The earlier true is kept, and ready turns true once the chosen
        // model is an asr model.
        send(alice, post(CFG + "/speech-model/save-config"), Map.of("selectedModelId", asr));
        JsonNode ready = call(alice, get(CFG + "/speech-model/config")).path("data");
        assertTrue(ready.path("enabled").asBoolean(), "enabled is kept when a save leaves it out");
        assertTrue(ready.path("ready").asBoolean(), ready.toString());
        assertEquals("asr-a", ready.path("modelAlias").asText());

        String foreign = provider(login(302, 32), "asr-b", "category", "asr");
        // A foreign asr model is refused at save time, not only when the config is read.
        assertEquals("语音模型不属于当前组织，请从本组织的模型列表里选择",
                send(alice, post(CFG + "/speech-model/save-config"), Map.of("selectedModelId", foreign)).path("msg").asText());
    }

    @Test
    void visionModelConfigKeepsTheChosenModel() throws Exception {
        String alice = login(301, 31);
        assertTrue(call(alice, get(CFG + "/vision-model/config")).path("data").path("selectedModelId").isNull());
        // The vision provider is flagged multimodal through the extra fields that override the
        // chat defaults.
        String vision = provider(alice, "vision-a", "modelName", "standin-vision", "supportMultimodal", 1);
        send(alice, post(CFG + "/vision-model/save-config"), Map.of("selectedModelId", vision));
        assertEquals("vision-a", call(alice, get(CFG + "/vision-model/config")).path("data").path("modelAlias").asText());
        String foreign = provider(login(302, 32), "vision-b");
        assertEquals("视觉模型不属于当前组织，请从本组织的模型列表里选择",
                send(alice, post(CFG + "/vision-model/save-config"), Map.of("selectedModelId", foreign)).path("msg").asText());
    }
}
