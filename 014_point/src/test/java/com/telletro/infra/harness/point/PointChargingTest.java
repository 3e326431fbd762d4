/*
 * Calls IPointService and IPointRecordService directly, checking the stored point_record rows with
 * jdbc and the org balance through the platform server's /point/integral endpoint. The first test
 * prices a model and records usage before and after org 7 is marked paid, showing that the balance
 * moves only after payment. The second checks fixed-point tool charges. The third sums one day's
 * usage for one org and a list of users.
 */
package com.telletro.infra.harness.point;

import com.telletro.infra.harness.point.dto.PointDailyUsageDto;
import com.telletro.infra.harness.point.entity.PointRecordEntity;
import com.telletro.infra.harness.point.service.IPointRecordService;
import com.telletro.infra.harness.point.service.IPointService;
import com.telletro.infra.stubs.platform.PlatformServicesServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Token and tool charges: priced from llm_model_pricing, stored, then deducted remotely (refused while unpaid). */
class PointChargingTest extends PointTestBase {

    @Autowired IPointService pointService;
    @Autowired IPointRecordService recordService;

    /**
     * Reads an org's points over plain HTTP from the platform server, so the check bypasses the
     * service under test.
     */
    BigDecimal balance(long orgId) throws Exception {
        var r = new java.net.URI("http://127.0.0.1:" + PLATFORM.getAddress().getPort() + "/point/integral?orgId=" + orgId);
        String body = new String(r.toURL().openStream().readAllBytes());
        return new BigDecimal(json.readTree(body).path("data").path("points").asText());
    }

    @Test
    void tokenUseIsPricedStoredAndOnlyDeductedWhenTheOrgHasPaid() throws Exception {
        price("pt-model", "2", "8", "20", 1000);
        PointRecordEntity unpaid = pointService.recordTokenUsage("k1", "101", "alias", "pt-model", "pt-test", "req-a",
                1500, 500, 2000, true, 7L);
        // The record keeps the computed 8.4 points although nothing was deducted, and
        // snapshot_input_price keeps the input price of 2 in force at charge time.
        assertEquals(0, new BigDecimal("8.4").compareTo(unpaid.getPointsConsumed()));
        Map<String, Object> row = jdbc.queryForMap("select * from point_record where id = ?", unpaid.getId());
        assertEquals(1, ((Number) row.get("is_stream")).intValue());
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) row.get("snapshot_input_price")));
        // The user id string 101 is stored as the numeric operator_id.
        assertEquals(101L, ((Number) row.get("operator_id")).longValue());
        // The balance stays 0 while the org is unpaid.
        assertEquals(0, BigDecimal.ZERO.compareTo(balance(7)));

        // Once markPaid gives org 7 100 points, the same usage is deducted: 100 − 8.4 = 91.6.
        PlatformServicesServer.markPaid(7L, new BigDecimal("100"));
        pointService.recordTokenUsage("k1", "101", "alias", "pt-model", "pt-test", "req-b", 1500, 500, 2000, false, 7L);
        assertEquals(0, new BigDecimal("91.6").compareTo(balance(7)));

        // without an org nothing is deducted; an unknown model is charged at the default prices
        PointRecordEntity noOrg = pointService.recordTokenUsage(null, "abc", "x", "unpriced", "pt-test", "req-c",
                1_000_000, 0, 1_000_000, false, null);
        assertEquals(0, new BigDecimal("10").compareTo(noOrg.getPointsConsumed()));
        // The non-numeric user id abc leaves operatorId null, and org 7's balance is unchanged.
        assertNull(noOrg.getOperatorId());
        assertEquals(0, new BigDecimal("91.6").compareTo(balance(7)));
    }

    @Test
    void toolUseIsChargedAtItsFixedPointsAndNothingForZero() {
        // Zero points produce no record and return null; 2.5 points produce one, so org 7 ends
        // with exactly one row.
        assertNull(pointService.recordMcpToolUsage("101", "weather", "天气", BigDecimal.ZERO, "t0", 7L));
        PointRecordEntity rec = pointService.recordMcpToolUsage("101", "weather", null, new BigDecimal("2.5"), "t1", 7L);
        // Tool records get the fixed alias MCP_TOOL and a remark built from the tool name; the
        // null display name does not block the charge.
        assertEquals("MCP_TOOL", rec.getModelAlias());
        assertEquals("MCP工具调用: weather", rec.getRemark());
        assertEquals(1, jdbc.queryForObject("select count(*) from point_record where org_id = 7", Integer.class));
    }

    @Test
    void dailyUsageSumsPerDayForTheGivenUsersOfOneOrg() {
        // Of the four records, 103 is not in the user list and d4 is in org 8. That leaves d1 and
        // d2: two requests, 30 tokens, and more points than the 1.25 of d1 alone.
        pointService.recordMcpToolUsage("101", "a", null, new BigDecimal("1.25"), "d1", 7L);
        pointService.recordTokenUsage(null, "102", "m", "m", "pt-test", "d2", 10, 20, 30, false, 7L);
        pointService.recordMcpToolUsage("103", "a", null, new BigDecimal("5"), "d3", 7L);
        pointService.recordMcpToolUsage("101", "a", null, new BigDecimal("5"), "d4", 8L);

        // The repeated 101 in the list does not double the count.
        List<PointDailyUsageDto> days = recordService.dailyUsage(7L, List.of("101", "102", "101"), null, null);
        assertEquals(1, days.size());
        assertEquals(2, days.getFirst().requestCount());
        assertEquals(30, days.getFirst().tokenSum());
        assertTrue(days.getFirst().points().compareTo(new BigDecimal("1.25")) > 0);
        assertEquals(java.time.LocalDate.now().toString(), days.getFirst().day());
        // A null org or an empty user list gives an empty result rather than matching every row.
        assertTrue(recordService.dailyUsage(null, List.of("101"), null, null).isEmpty());
        assertTrue(recordService.dailyUsage(7L, List.of(), null, null).isEmpty());
    }
}
