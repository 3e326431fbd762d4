/*
 * Creates providers over HTTP, then calls the provider service, ModelConfigUtils and
 * AsrModelResolver directly. It checks how an alias, a numeric id or a plain model name maps to a
 * provider row of one org. The first test builds several rows under the alias shared in org 31 and
 * one in org 32, then checks selection by weight, access checks and alias resolution. The second
 * saves a speech-model config and checks which asr provider the resolver falls back to, and which
 * reason it gives when none is usable.
 */
package com.telletro.infra.harness.llm;

import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.service.ILlmModelProviderService;
import com.telletro.infra.harness.llm.speech.AsrModelResolver;
import com.telletro.infra.harness.llm.speech.AsrResolution;
import com.telletro.infra.harness.llm.utils.ModelConfigUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** How a model id or alias becomes a provider of the caller's org, and how speech input picks its model. */
class ProviderResolutionTest extends LlmTestBase {

    @Autowired ILlmModelProviderService providers;
    @Autowired ModelConfigUtils configUtils;
    @Autowired AsrModelResolver asrResolver;

    @Test
    void aliasPicksAnActiveProviderOfTheOrgByWeight() throws Exception {
        String token = login(301, 31);
        provider(token, "shared", "weight", 0, "displayName", "never");
        String heavy = provider(token, "shared", "weight", 100);
        String off = provider(token, "shared", "status", "inactive");
        provider(login(302, 32), "shared");
        // Drawing five times exposes a random pick among candidates. The weight-0 row, the
        // inactive row and the org 32 row must never come back, so every draw has to return heavy.
        for (int i = 0; i < 5; i++) {
            assertEquals(heavy, String.valueOf(providers.selectProviderByAlias("shared", 31L).getId()));
        }
        // An alias with no provider in the org throws rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> providers.selectProviderByAlias("missing", 31L));
        // all weights zero: still one of them
        provider(token, "idle", "weight", 0);
        provider(token, "idle", "weight", 0);
        // Both rows share the alias idle, so checking the alias of whichever row is returned is
        // enough.
        assertEquals("idle", providers.selectProviderByAlias("idle", 31L).getModelAlias());

        // isModelAccessible accepts a numeric id or an alias, but only within the given org; a
        // null org or a blank string is refused.
        assertTrue(providers.isModelAccessible(heavy, 31L));
        assertTrue(providers.isModelAccessible("shared", 31L));
        assertTrue(providers.isModelAccessible(off, 31L), "a numeric id is found whatever its status");
        assertFalse(providers.isModelAccessible(heavy, 32L));
        assertFalse(providers.isModelAccessible(heavy, null));
        assertFalse(providers.isModelAccessible(" ", 31L));

        // ids resolve by key, other strings by alias
        assertEquals("shared", configUtils.resolveModelAlias(heavy, 31L));
        // gpt-4o matches no provider and comes back unchanged as the alias.
        assertEquals("gpt-4o", configUtils.resolveModelAlias("gpt-4o", 31L));
        assertEquals(heavy, String.valueOf(configUtils.resolveProvider("shared", 31L).getId()));
        // resolveProvider returns null rather than throwing when the id belongs to another org.
        assertNull(configUtils.resolveProvider(heavy, 32L));
    }

    @Test
    void speechInputFallsBackToTheFirstActiveAsrModelAndNeedsItsKey() throws Exception {
        String token = login(301, 31);
        // The saved config selects an inactive asr row, and org 31 has no other asr row, so the
        // resolver reports that none is enabled. Org 32 has no asr row at all and gets the other
        // reason.
        String selected = provider(token, "asr-off", "category", "asr", "status", "inactive");
        send(token, post("/api/infra/harness/config/speech-model/save-config"), Map.of("enabled", true, "selectedModelId", selected));
        assertEquals("没有已启用的语音识别模型", asrResolver.resolve(31L).reason());
        assertEquals("尚未添加语音识别模型", asrResolver.resolve(32L).reason());

        // This active row is picked even though the config still names asr-off. The invalid
        // sampleRate -1 and the empty format are replaced by 16000 and pcm in the resolved spec.
        String fallback = provider(token, "asr-on", "category", "asr", "configJson", "{\"sampleRate\":-1,\"format\":\"\"}");
        AsrResolution ready = asrResolver.resolve(31L);
        assertTrue(ready.ready());
        assertEquals(fallback, ready.selectedModelId());
        assertEquals(16000, ready.spec().sampleRate());
        assertEquals("pcm", ready.spec().format());

        // The key is blanked through the service, which leaves the row active, so the resolver
        // still finds it but reports the missing API Key.
        LlmModelProviderEntity keyless = providers.getById(Long.valueOf(fallback));
        keyless.setApiKey("");
        providers.updateById(keyless);
        assertTrue(asrResolver.resolve(31L).reason().contains("缺少 API Key"));
    }
}
