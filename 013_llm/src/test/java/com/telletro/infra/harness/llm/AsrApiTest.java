package com.telletro.infra.harness.llm;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** The jobs of /api/infra/harness/asr, relayed to the ASR stand-in named in the model's configJson. */
class AsrApiTest extends LlmTestBase {

    static final String API = "/api/infra/harness/asr";

    String asrModel(String token, String alias) throws Exception {
        return provider(token, alias, "category", "asr", "modelName", "fun-asr-realtime",
                "configJson", "{\"wsUrl\":\"" + asrUrl() + "\",\"sampleRate\":16000}");
    }

    @Test
    void sessionRelaysAudioAndFinishesWithTheLastSentence() throws Exception {
        String token = login(301, 31);
        // Before the org saves an enabled speech config, start is refused.
        assertEquals("语音输入未启用", call(token, post(API + "/start")).path("msg").asText());
        send(token, post("/api/infra/harness/config/speech-model/save-config"), Map.of("enabled", true,
                "selectedModelId", asrModel(token, "asr-a")));

        JsonNode started = call(token, post(API + "/start")).path("data");
        String session = started.path("sessionId").asText();
        assertEquals(16000, started.path("sampleRate").asInt());
        List<String> segments = new ArrayList<>();
        // Sends two frames of silence, 32000 bytes and then 8000 bytes. Sentences can come back
        // with a frame's answer or only with finish, so segments are collected from both.
        for (int size : new int[]{32000, 8000}) {
            JsonNode state = send(token, post(API + "/frame"), Map.of("sessionId", session,
                    "pcm", Base64.getEncoder().encodeToString(new byte[size]))).path("data");
            state.path("segments").forEach(t -> segments.add(t.asText()));
        }
        JsonNode done = send(token, post(API + "/finish"), Map.of("sessionId", session)).path("data");
        assertTrue(done.path("ended").asBoolean(), done.toString());
        done.path("segments").forEach(t -> segments.add(t.asText()));
        // Exactly two sentences arrive across the frames and finish, and each names the byte count
        // of its own frame.
        assertEquals(2, segments.size(), segments.toString());
        assertTrue(segments.get(0).contains("32000 bytes") && segments.get(1).contains("8000 bytes"), segments.toString());

        // another user cannot write into the session; a finished one is gone
        String other = call(token, post(API + "/start")).path("data").path("sessionId").asText();
        // A user of org 32 writing into org 31's session gets the same "not found or ended"
        // message as for an unknown session.
        assertEquals("识别会话不存在或已结束",
                send(login(302, 32), post(API + "/frame"), Map.of("sessionId", other, "pcm", "AAAA")).path("msg").asText());
        assertEquals("已取消", send(token, post(API + "/cancel"), Map.of("sessionId", other)).path("msg").asText());
        // A session that has finished can no longer be finished a second time.
        assertEquals("识别会话不存在或已结束", send(token, post(API + "/finish"), Map.of("sessionId", session)).path("msg").asText());
    }

    @Test
    void probeChecksTheConnectionOfAnAsrModelOnly() throws Exception {
        String token = login(301, 31);
        assertEquals("已连通", send(token, post(API + "/probe"), Map.of("providerId", asrModel(token, "asr-a"))).path("msg").asText());
        String keyless = asrModel(token, "asr-b");
        // With its key set to a single space, the model is reported as not found, so a blank key
        // counts as no usable model.
        jdbc.update("update llm_model_provider set api_key = ' ' where id = ?", Long.valueOf(keyless));
        assertTrue(send(token, post(API + "/probe"), Map.of("providerId", keyless)).path("msg").asText().startsWith("模型不存在"));
        String chat = provider(token, "chat-a");
        // A chat-category provider is refused, with a message that names the asr category.
        assertTrue(send(token, post(API + "/probe"), Map.of("providerId", chat)).path("msg").asText().contains("asr"));
    }
}
