/*
 * Checks the price endpoints. Two providers get price rows, with a second row added for the first
 * provider. The test lists rows per provider, reads the status map, removes a row and turns token
 * counts into points. It also checks the refusals for a missing provider id and for a row that is
 * already removed, and edits a row by its id.
 */
package com.telletro.infra.harness.llm;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/** The jobs of /api/infra/harness/llm/pricing: price rows, status per provider, points for token counts. */
class PricingApiTest extends LlmTestBase {

    static final String API = "/api/infra/harness/llm/pricing";

    @Test
    void priceRowsAreKeptPerProviderAndTurnTokensIntoWholePoints() throws Exception {
        String token = login(301, 31);
        String p1 = provider(token, "priced");
        String p2 = provider(token, "other");
        JsonNode first = send(token, post(API + "/save-pricing"), Map.of("providerId", p1, "modelAlias", "priced",
                "inputPrice", 1, "outputPrice", 1, "markupRatio", 0, "pointsPerYuan", 1000));
        String firstId = first.path("data").path("id").asText();
        // Waits over a second so that the second row of the same provider is saved in a later
        // second. The list then puts the later row first, as the markupRatio check shows.
        Thread.sleep(1100);
        send(token, post(API + "/save-pricing"), Map.of("providerId", p1, "modelAlias", "priced",
                "inputPrice", 2, "outputPrice", 8, "markupRatio", 20, "pointsPerYuan", 1000));
        // A row with only inputPrice set is still accepted for the second provider.
        send(token, post(API + "/save-pricing"), Map.of("providerId", p2, "modelAlias", "other", "inputPrice", 3));
        // A save without providerId is refused with this message.
        assertEquals("提供商 ID 不能为空", send(token, post(API + "/save-pricing"), Map.of("modelAlias", "x")).path("msg").asText());

        JsonNode rows = call(token, get(API + "/list-by-provider/" + p1)).path("data");
        assertEquals(2, rows.size());
        assertEquals(20, rows.get(0).path("markupRatio").asInt());
        // The unknown id 404 is left out, so the map holds only the two priced providers, keyed by
        // provider id.
        JsonNode status = call(token, get(API + "/check-status").param("providerIds", p1 + "," + p2 + ",404")).path("data");
        assertEquals(2, status.size());
        assertEquals(8, status.path(p1).path("outputPrice").asInt());

        // the alias lookup takes any row of the alias, so the older one goes first; then 1500/500 tokens at
        // 2/8 yuan per million, +20 %, 1000 points per yuan = 8.4, cut to 8
        assertEquals("删除成功", call(token, delete(API + "/remove/" + firstId)).path("msg").asText());
        JsonNode points = call(token, get(API + "/calculate-points").param("modelAlias", "priced")
                .param("inputTokens", "1500").param("outputTokens", "500"));
        assertEquals(8, points.path("data").asLong());
        // An alias with no price row yields 0 points even without token counts.
        assertEquals(0, call(token, get(API + "/calculate-points").param("modelAlias", "unpriced")).path("data").asLong());
        // Removing the same id a second time reports that the price row does not exist.
        assertEquals("费率配置不存在", call(token, delete(API + "/remove/" + firstId)).path("msg").asText());

        // Sending the existing row's id edits that row in place, and the saved row is returned
        // with inputPrice 5.
        JsonNode edited = send(token, post(API + "/save-pricing"), Map.of("id", status.path(p2).path("id").asText(),
                "providerId", p2, "inputPrice", 5));
        assertEquals(5, edited.path("data").path("inputPrice").asInt());
    }
}
