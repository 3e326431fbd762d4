/*
 * Stores pricing rows per provider and turns token counts into points. calculatePoints finds a row
 * through getPricingByModelAlias, prices input and output tokens per million, adds a percentage
 * markup and scales by points per yuan. saveOrUpdatePricing picks update or insert from whether
 * the DTO has an id, and getPricingMap keeps the newest row per provider.
 */
package com.telletro.infra.harness.llm.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.llm.dto.LlmModelPricingDto;
import com.telletro.infra.harness.llm.entity.LlmModelPricingEntity;
import com.telletro.infra.harness.llm.mapper.LlmModelPricingMapper;
import com.telletro.infra.harness.llm.service.ILlmModelPricingService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 大模型费率配置服务实现
 */
@Service
public class LlmModelPricingServiceImpl extends IBaseServiceImpl<LlmModelPricingEntity, LlmModelPricingMapper> implements ILlmModelPricingService {

    private static final Logger log = LoggerFactory.getLogger(LlmModelPricingServiceImpl.class);

    /**
     * Prices are per million tokens, so token counts are divided by this first.
     */
    private static final BigDecimal MILLION = new BigDecimal("1000000");

    @Override
    public List<LlmModelPricingEntity> listByProviderId(String providerId) {
        // Null, empty or whitespace ids fail with IllegalArgumentException; results come newest
        // first.
        Assert.hasText(providerId, "提供商 ID 不能为空");
        return list(new LambdaQueryWrapper<LlmModelPricingEntity>()
                .eq(LlmModelPricingEntity::getProviderId, providerId)
                .orderByDesc(LlmModelPricingEntity::getAddTime));
    }

    @Override
    public LlmModelPricingEntity saveOrUpdatePricing(LlmModelPricingDto dto) {
        Assert.hasText(dto.getProviderId(), "提供商 ID 不能为空");

        // A non-blank id means update: it must parse as a long, else NumberFormatException, and
        // must match a stored row, else IllegalArgumentException.
        if (StrUtil.isNotBlank(dto.getId())) {
            // 更新
            LlmModelPricingEntity existing = getById(Long.parseLong(dto.getId()));
            if (existing == null) {
                throw new IllegalArgumentException("费率配置不存在");
            }
            // Skipping id lets the stored row keep its key while the other DTO properties are
            // copied onto it.
            BeanUtil.copyProperties(dto, existing, "id");
            updateById(existing);
            log.info("更新费率配置成功: id={}", existing.getId());
            return existing;
        } else {
            // 新增
            LlmModelPricingEntity entity = new LlmModelPricingEntity();
            BeanUtil.copyProperties(dto, entity, "id");
            save(entity);
            log.info("创建费率配置成功: providerId={}, id={}", entity.getProviderId(), entity.getId());
            return entity;
        }
    }

    @Override
    public void deletePricing(String pricingId) {
        Assert.hasText(pricingId, "费率配置 ID 不能为空");
        // Checking first makes an unknown id fail with IllegalArgumentException before removeById
        // runs.
        LlmModelPricingEntity entity = getById(Long.parseLong(pricingId));
        if (entity == null) {
            throw new IllegalArgumentException("费率配置不存在");
        }
        removeById(Long.parseLong(pricingId));
        log.info("删除费率配置成功: id={}", pricingId);
    }

    @Override
    public LlmModelPricingEntity getPricingByModelAlias(String modelAlias) {
        // With no ordering, which row LIMIT 1 returns when several share an alias is left to the
        // database.
        return getOne(new LambdaQueryWrapper<LlmModelPricingEntity>()
                .eq(LlmModelPricingEntity::getModelAlias, modelAlias)
                .last("LIMIT 1"));
    }

    @Override
    public long calculatePoints(String modelAlias, int inputTokens, int outputTokens) {
        LlmModelPricingEntity pricing = getPricingByModelAlias(modelAlias);
        // A model with no pricing row costs 0 points, with a warning logged.
        if (pricing == null) {
            log.warn("未找到模型 {} 的费率配置，返回 0", modelAlias);
            return 0;
        }

        // Missing prices and markup count as zero; a missing points-per-yuan falls back to 1000.
        BigDecimal inputPrice = pricing.getInputPrice() != null ? pricing.getInputPrice() : BigDecimal.ZERO;
        BigDecimal outputPrice = pricing.getOutputPrice() != null ? pricing.getOutputPrice() : BigDecimal.ZERO;
        BigDecimal markupRatio = pricing.getMarkupRatio() != null ? pricing.getMarkupRatio() : BigDecimal.ZERO;
        int pointsPerYuan = pricing.getPointsPerYuan() != null ? pricing.getPointsPerYuan().intValue() : 1000;

        // 计算原始成本（人民币）
        BigDecimal inputCost = new BigDecimal(inputTokens)
                .divide(MILLION, 10, RoundingMode.HALF_UP)
                .multiply(inputPrice);
        BigDecimal outputCost = new BigDecimal(outputTokens)
                .divide(MILLION, 10, RoundingMode.HALF_UP)
                .multiply(outputPrice);
        // Example: 1500 input tokens at 2 and 500 output tokens at 8 per million cost 0.003 +
        // 0.004 = 0.007 yuan.
        BigDecimal totalCost = inputCost.add(outputCost);

        // 应用加成比例
        BigDecimal markupMultiplier = BigDecimal.ONE.add(
                markupRatio.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
        // markupRatio is a percentage: 20 gives a multiplier of 1.2, so 0.007 becomes 0.0084, and
        // at 1000 points per yuan that is 8.4 points.
        BigDecimal points = totalCost.multiply(markupMultiplier)
                .multiply(new BigDecimal(pointsPerYuan));

        log.debug("积分计算: model={}, input={}, output={}, cost={}, markup={}%, ppy={}, points={}",
                modelAlias, inputTokens, outputTokens, totalCost, markupRatio, pointsPerYuan, points);

        // Rounds to four decimals, then longValue drops the fraction: 8.4 returns 8 and 0.9
        // returns 0.
        return points.setScale(4, RoundingMode.HALF_UP).longValue();
    }

    @Override
    public Map<String, LlmModelPricingEntity> getPricingMap(List<String> providerIds) {
        // Null or empty input returns an immutable empty map without a query.
        if (providerIds == null || providerIds.isEmpty()) {
            return Map.of();
        }

        List<LlmModelPricingEntity> list = list(new LambdaQueryWrapper<LlmModelPricingEntity>()
                .in(LlmModelPricingEntity::getProviderId, providerIds)
                .orderByDesc(LlmModelPricingEntity::getAddTime));

        // 每个 providerId 取第一个（最新的费率配置）
        Map<String, LlmModelPricingEntity> result = new HashMap<>();
        for (LlmModelPricingEntity entity : list) {
            // Rows come newest first, so putIfAbsent keeps each provider's latest pricing;
            // providers with no rows are absent from the map.
            result.putIfAbsent(entity.getProviderId(), entity);
        }
        return result;
    }
}
