/*
 * Checks TokenPricingCalculator's arithmetic directly, without a Spring context, using PricingInfo
 * values built by pricing(), where a null string leaves that field null. One test traces a full
 * price, one covers the defaults for null pricing, null fields and zero tokens, and one checks
 * that a context without settings creates none of the point beans.
 */
package com.telletro.infra.harness.point;

import com.telletro.infra.harness.point.controller.PointController;
import com.telletro.infra.harness.point.dto.PricingBreakdown;
import com.telletro.infra.harness.point.dto.PricingInfo;
import com.telletro.infra.harness.point.service.TokenPricingCalculator;
import com.telletro.infra.harness.point.service.impl.PointServiceImpl;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.*;

/** The points arithmetic, and the switch that keeps the feature off by default. */
class TokenPricingCalculatorTest {

    final TokenPricingCalculator calc = new TokenPricingCalculator();

    static PricingInfo pricing(String in, String out, String markup, Integer ppy) {
        PricingInfo p = new PricingInfo();
        p.setInputPrice(in == null ? null : new BigDecimal(in));
        p.setOutputPrice(out == null ? null : new BigDecimal(out));
        p.setMarkupRatio(markup == null ? null : new BigDecimal(markup));
        p.setPointsPerYuan(ppy);
        return p;
    }

    @Test
    void pointsAreCostTimesMarkupTimesPointsPerYuan() {
        // Worked through: 1500 × 2 / 1,000,000 = 0.003 input and 500 × 8 / 1,000,000 = 0.004
        // output, so prices are per million tokens. The 0.007 yuan total × (1 + 20/100) × 1000 =
        // 8.4, so the markup is a percentage. assertEquals on BigDecimal also compares scale:
        // costs carry 8 decimals, points 4.
        PricingBreakdown b = calc.doCalculateBreakdown(pricing("2", "8", "20", 1000), 1500, 500);
        assertEquals(new BigDecimal("0.00300000"), b.getInputCost());
        assertEquals(new BigDecimal("0.00400000"), b.getOutputCost());
        assertEquals(new BigDecimal("8.4000"), b.getPoints());
        assertFalse(b.isDefaultPricing());
    }

    @Test
    void missingPricingOrFieldsFallBackToTheDefaults() {
        PricingBreakdown none = calc.doCalculateBreakdown(null, 1_000_000, 1_000_000);
        assertTrue(none.isDefaultPricing());
        // With a million tokens each way and no markup, 20 points is 0.02 yuan × 1000. Given the
        // 0.01 default input price, the default output price is also 0.01.
        assertEquals(new BigDecimal("20.0000"), none.getPoints());
        // only the null fields fall back: (0.01 default + 4) yuan, no markup, 1000 points per yuan
        assertEquals(new BigDecimal("4010.0000"), calc.doCalculate(pricing(null, "4", null, null), 1_000_000, 1_000_000));
        // Zero tokens give BigDecimal.ZERO at scale 0, not 0.0000, because assertEquals would fail
        // on a different scale.
        assertEquals(BigDecimal.ZERO, calc.doCalculate(pricing("2", "8", "20", 1000), 0, 0));
    }

    @Test
    void pointBeansExistOnlyWhenPointsAreEnabled() {
        // The runner sets no properties, so the conditions on these classes leave them
        // unregistered even though they are listed directly.
        new ApplicationContextRunner()
                .withUserConfiguration(PointController.class, PointServiceImpl.class, TokenPricingCalculator.class)
                .run(ctx -> {
                    assertFalse(ctx.containsBean("pointController"));
                    // Checks by type, not just by name, so the calculator is absent under any bean
                    // name.
                    assertEquals(0, ctx.getBeanNamesForType(TokenPricingCalculator.class).length);
                });
    }
}
