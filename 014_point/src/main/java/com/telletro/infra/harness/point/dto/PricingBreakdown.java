/*
 * Carries the inputs and intermediate results of one pricing calculation: token counts, input and
 * output prices, markup ratio, points per yuan, the partial and base costs, and the final points,
 * plus a defaultPricing flag. It is built with the Lombok builder.
 */
package com.telletro.infra.harness.point.dto;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Data;

/**
 * 计费分项。
 */
@Data
@Builder
public class PricingBreakdown {
    private int promptTokens;
    private int completionTokens;
    private BigDecimal inputPrice;
    private BigDecimal outputPrice;
    private BigDecimal markupRatio;
    private int pointsPerYuan;
    private BigDecimal inputCost;
    private BigDecimal outputCost;
    private BigDecimal baseCost;
    private BigDecimal points;
    private boolean defaultPricing;
}
