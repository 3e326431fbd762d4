package com.telletro.infra.harness.point.service;

import com.telletro.infra.harness.point.dto.PricingBreakdown;
import com.telletro.infra.harness.point.dto.PricingInfo;
import com.telletro.infra.harness.point.mapper.TokenPricingMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * LLM Token 定价计算器
 * <p>
 * 接收已从数据库查询到的 {@link PricingInfo} 数据，结合实际 Token 用量，
 * 计算最终的积分消耗值。
 *
 * <p><b>计算公式</b>：</p>
 * <pre>
 * baseCost = (promptTokens / 1,000,000) * inputPrice
 *          + (completionTokens / 1,000,000) * outputPrice
 * points   = baseCost * (1 + markupRatio / 100) * pointsPerYuan
 * </pre>
 *
 * <p><b>默认值处理</b>：</p>
 * <ul>
 *   <li>{@code pricing == null} 时：inputPrice=0.01, outputPrice=0.01, markupRatio=0, pointsPerYuan=1000</li>
 *   <li>查询不到时：inputPrice=0.01, outputPrice=0.01, markupRatio=0, pointsPerYuan=1000</li>
 *   <li>查到 pricing 数据时：直接使用，不再与默认值比较</li>
 *   <li>Token 为 0 时：返回 0 积分</li>
 * </ul>
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class TokenPricingCalculator {

    /** 百万 Token */
    private static final BigDecimal MILLION = new BigDecimal("1000000");

    /** 默认输入 Token 定价（元/百万 Token） */
    private static final BigDecimal DEFAULT_INPUT_PRICE = new BigDecimal("0.0100");

    /** 默认输出 Token 定价（元/百万 Token） */
    private static final BigDecimal DEFAULT_OUTPUT_PRICE = new BigDecimal("0.0100");

    /** 默认利润率（百分比） */
    private static final BigDecimal DEFAULT_MARKUP_RATIO = BigDecimal.ZERO;

    /** 默认积分/元 */
    private static final int DEFAULT_POINTS_PER_YUAN = 1000;

    @Autowired(required = false)
    private TokenPricingMapper tokenPricingMapper;

    /**
     * scenario: 根据 Provider ID 查询定价并计算积分
     *
     * @param providerId       模型提供方配置 ID
     * @param promptTokens     输入 Token 数
     * @param completionTokens 输出 Token 数
     * @return 积分消耗值
     */
    public BigDecimal calculateByProviderId(String providerId,
                                            int promptTokens,
                                            int completionTokens) {
        PricingInfo pricing = null;
        if (tokenPricingMapper != null && providerId != null) {
            pricing = tokenPricingMapper.selectByProviderId(providerId);
        }
        return doCalculate(pricing, promptTokens, completionTokens);
    }

    /**
     * scenario: 根据模型别名查询定价并计算积分
     *
     * @param modelAlias       模型别名
     * @param promptTokens     输入 Token 数
     * @param completionTokens 输出 Token 数
     * @return 积分消耗值
     */
    public BigDecimal calculateByModelAlias(String modelAlias,
                                             int promptTokens,
                                             int completionTokens) {
        PricingInfo pricing = null;
        if (tokenPricingMapper != null && modelAlias != null) {
            pricing = tokenPricingMapper.selectByModelAlias(modelAlias);
        }
        return doCalculate(pricing, promptTokens, completionTokens);
    }

    /**
     * scenario: 根据提供方编码和模型名称查询定价并计算积分
     *
     * @param providerCode     提供方编码
     * @param modelName        模型名称
     * @param promptTokens     输入 Token 数
     * @param completionTokens 输出 Token 数
     * @return 积分消耗值
     */
    public BigDecimal calculateByProviderCodeAndModel(String providerCode,
                                                      String modelName,
                                                      int promptTokens,
                                                      int completionTokens) {
        PricingInfo pricing = null;
        if (tokenPricingMapper != null && providerCode != null && modelName != null) {
            pricing = tokenPricingMapper.selectByProviderCodeAndModel(providerCode, modelName);
        }
        return doCalculate(pricing, promptTokens, completionTokens);
    }

    /**
     * 执行实际的积分计算逻辑
     * <p>
     * <b>默认值处理规则</b>：
     * <ul>
     *   <li>pricing == null 时使用内置默认值</li>
     *   <li>pricing 不为 null 时直接使用其中的数据（不再与默认值比较）</li>
     *   <li>pricing 中某个字段为 null 时，仅该字段回退到默认值</li>
     * </ul>
     *
     * @param pricing          模型定价信息（可能为 null）
     * @param promptTokens     输入 Token 数
     * @param completionTokens 输出 Token 数
     * @return 积分消耗值
     */
    public BigDecimal doCalculate(PricingInfo pricing, int promptTokens, int completionTokens) {
        PricingBreakdown breakdown = doCalculateBreakdown(pricing, promptTokens, completionTokens);
        return breakdown.getPoints();
    }

    /**
     * 执行积分计算并返回完整明细
     * <p>
     * 与 {@link #doCalculate} 计算逻辑一致，但返回 {@link PricingBreakdown} 对象，
     * 包含输入成本、输出成本、积分消耗等中间计算明细。
     *
     * @param pricing          模型定价信息（可能为 null）
     * @param promptTokens     输入 Token 数
     * @param completionTokens 输出 Token 数
     * @return 积分计算明细
     */
    public PricingBreakdown doCalculateBreakdown(PricingInfo pricing, int promptTokens, int completionTokens) {
        boolean isDefault = (pricing == null);

        // 0 Token 返回明细（积分也为 0）
        if (promptTokens <= 0 && completionTokens <= 0) {
            return PricingBreakdown.builder()
                    .promptTokens(promptTokens)
                    .completionTokens(completionTokens)
                    .inputPrice(BigDecimal.ZERO)
                    .outputPrice(BigDecimal.ZERO)
                    .markupRatio(BigDecimal.ZERO)
                    .pointsPerYuan(DEFAULT_POINTS_PER_YUAN)
                    .inputCost(BigDecimal.ZERO)
                    .outputCost(BigDecimal.ZERO)
                    .baseCost(BigDecimal.ZERO)
                    .points(BigDecimal.ZERO)
                    .defaultPricing(isDefault)
                    .build();
        }

        // 获取计费参数（优先使用 pricing 中的值，为 null 时使用默认值）
        BigDecimal inputPrice = pricing != null && pricing.getInputPrice() != null ?
                pricing.getInputPrice() : DEFAULT_INPUT_PRICE;
        BigDecimal outputPrice = pricing != null && pricing.getOutputPrice() != null ?
                pricing.getOutputPrice() : DEFAULT_OUTPUT_PRICE;
        BigDecimal markupRatio = pricing != null && pricing.getMarkupRatio() != null ?
                pricing.getMarkupRatio() : DEFAULT_MARKUP_RATIO;
        int pointsPerYuan = pricing != null && pricing.getPointsPerYuan() != null ?
                pricing.getPointsPerYuan().intValue() : DEFAULT_POINTS_PER_YUAN;

        // 计算输入 Token 成本和输出 Token 成本（独立成本明细）
        BigDecimal inputCost = new BigDecimal(promptTokens)
                .divide(MILLION, 10, RoundingMode.HALF_UP)
                .multiply(inputPrice);
        BigDecimal outputCost = new BigDecimal(completionTokens)
                .divide(MILLION, 10, RoundingMode.HALF_UP)
                .multiply(outputPrice);
        BigDecimal baseCost = inputCost.add(outputCost);

        // 应用 markup 利润率，然后乘以 points/元
        BigDecimal markupMultiplier = BigDecimal.ONE.add(
                markupRatio.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP)
        );
        BigDecimal points = baseCost
                .multiply(markupMultiplier)
                .multiply(new BigDecimal(pointsPerYuan))
                .setScale(4, RoundingMode.HALF_UP);

        if (log.isDebugEnabled()) {
            log.debug("积分计算: prompt={}, completion={}, inputPrice={}, outputPrice={}, markup={}%, pointsPerYuan={}, baseCost={}, points={}",
                    promptTokens, completionTokens, inputPrice, outputPrice, markupRatio, pointsPerYuan,
                    baseCost.toPlainString(), points.toPlainString());
        }

        return PricingBreakdown.builder()
                .promptTokens(promptTokens)
                .completionTokens(completionTokens)
                .inputPrice(inputPrice)
                .outputPrice(outputPrice)
                .markupRatio(markupRatio)
                .pointsPerYuan(pointsPerYuan)
                .inputCost(inputCost.setScale(8, RoundingMode.HALF_UP))
                .outputCost(outputCost.setScale(8, RoundingMode.HALF_UP))
                .baseCost(baseCost.setScale(8, RoundingMode.HALF_UP))
                .points(points)
                .defaultPricing(isDefault)
                .build();
    }

    /**
     * scenario: 根据提供方编码和模型名称查询定价并计算积分明细
     *
     * @param providerCode     提供方编码
     * @param modelName        模型名称
     * @param promptTokens     输入 Token 数
     * @param completionTokens 输出 Token 数
     * @return 积分计算明细
     */
    public PricingBreakdown calculateBreakdownByProviderCodeAndModel(String providerCode,
                                                                     String modelName,
                                                                     int promptTokens,
                                                                     int completionTokens) {
        PricingInfo pricing = null;
        if (tokenPricingMapper != null && providerCode != null && modelName != null) {
            pricing = tokenPricingMapper.selectByProviderCodeAndModel(providerCode, modelName);
        }
        return doCalculateBreakdown(pricing, promptTokens, completionTokens);
    }
}
