package com.telletro.infra.harness.llm;

import com.telletro.infra.harness.llm.proxy.PointBalanceChecker;
import com.telletro.infra.harness.llm.proxy.StreamUsageInfo;
import com.telletro.infra.harness.llm.proxy.StreamUsageRecorder;
import com.telletro.infra.stubs.platform.PlatformServicesServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** With points on: the trial and balance checks against the billing stand-in, and charging as streamed model use is recorded. */
class PointChecksTest extends LlmTestBase {

    @Autowired PointBalanceChecker checker;
    @Autowired StreamUsageRecorder recorder;

    @Test
    void unpaidOrgHasNoPointsAndAnEndedTrialUntilItPays() {
        // The unpaid org 31 has too few points, an ended trial and a balance of "0".
        assertFalse(checker.hasEnoughPoints(31L));
        assertTrue(checker.isTrialExpired(31L));
        assertEquals("0", checker.getPointsBalance(31L));
        // without an org there is nothing to check against
        assertTrue(checker.hasEnoughPoints(null));
        assertFalse(checker.isTrialExpired(null));

        PlatformServicesServer.markPaid(31L, new BigDecimal("5"));
        assertTrue(checker.hasEnoughPoints(31L));
        assertFalse(checker.isTrialExpired(31L));
        assertEquals("5", checker.getPointsBalance(31L));
    }

    @Test
    void streamedUsageIsPricedByProviderCodeAndModelThenCharged() throws Exception {
        String token = login(301, 31);
        String providerId = provider(token, "chat-a");
        // The price row uses 2 yuan per million input tokens and 8 per million output tokens, a 20
        // % markup and 1000 points per yuan.
        send(token, post("/api/infra/harness/llm/pricing/save-pricing"), Map.of("providerId", providerId,
                "providerCode", "standin", "modelName", "standin-chat", "modelAlias", "chat-a",
                "inputPrice", 2, "outputPrice", 8, "markupRatio", 20, "pointsPerYuan", 1000));
        StreamUsageInfo usage = StreamUsageInfo.builder().id("chatcmpl-1").model("standin-chat")
                .promptTokens(1500).completionTokens(500).totalTokens(2000).build();

        // Worked example: 1500 × 2 / 1,000,000 = 0.003 yuan and 500 × 8 / 1,000,000 = 0.004 yuan,
        // 0.007 in all. Times 1.2 gives 0.0084 yuan, and times 1000 gives 8.4 points. The record
        // keeps 8.4 unrounded.
        recorder.record(usage, "chat-a", "standin", null, "301", 31L);
        Map<String, Object> row = jdbc.queryForMap("select * from point_record where request_id = 'chatcmpl-1'");
        assertEquals(0, new BigDecimal("8.4").compareTo((BigDecimal) row.get("points_consumed")));
        assertEquals(1, ((Number) row.get("is_stream")).intValue());
        assertEquals("chat-a", row.get("model_alias"));
        // The org is still unpaid after the record, so the point check still fails.
        assertFalse(checker.hasEnoughPoints(31L), "the unpaid org was not charged into the negative");

        PlatformServicesServer.markPaid(31L, new BigDecimal("10"));
        recorder.record(usage, "chat-a", "standin", null, "301", 31L);
        // After the org is paid 10, recording the same usage charges 8.4 more, leaving 1.6.
        assertEquals("1.6", checker.getPointsBalance(31L));
    }
}
