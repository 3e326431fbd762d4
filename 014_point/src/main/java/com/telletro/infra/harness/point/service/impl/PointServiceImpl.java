/*
 * Turns token or tool usage into point charges. TokenPricingCalculator prices the call, and the
 * result is stored as a PointRecordEntity through IPointRecordService. The same record then drives
 * a remote deduction through AipPointConsumer. A failed save or a failed deduction is only logged,
 * never thrown, so callers always get the record back, and the deduction is attempted even when
 * the local save failed. The numeric user id is derived in one shared helper, which returns null
 * for blank or non-numeric input. The bean exists only when telletro.point.enabled is "true".
 */
package com.telletro.infra.harness.point.service.impl;

import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.dto.DirectConsumePointsDto;
import com.telletro.infra.harness.adapter.service.AipPointConsumer;
import com.telletro.infra.harness.point.dto.PricingBreakdown;
import com.telletro.infra.harness.point.entity.PointRecordEntity;
import com.telletro.infra.harness.point.service.IPointRecordService;
import com.telletro.infra.harness.point.service.IPointService;
import com.telletro.infra.harness.point.service.TokenPricingCalculator;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * 积分计算服务实现
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class PointServiceImpl implements IPointService {

    @Autowired
    private IPointRecordService pointRecordService;

    @Autowired
    private TokenPricingCalculator tokenPricingCalculator;

    @Autowired
    private AipPointConsumer aipPointConsumer;

    /**
     * The modelName argument is passed to the calculator as a model alias, not as a
     * provider-specific model name.
     */
    @Override
    public BigDecimal calculatePoints(String modelName, int promptTokens, int completionTokens) {
        return tokenPricingCalculator.calculateByModelAlias(modelName, promptTokens, completionTokens);
    }

    /**
     * 根据模型代码和供应商计算积分
     *
     * @param providerCode 供应商代码
     * @param modelName 模型名称
     * @param promptTokens 输入Token数量
     * @param completionTokens 输出Token数量
     * @return 消耗的积分
     */
    public BigDecimal calculatePointsByProvider(String providerCode, String modelName, int promptTokens, int completionTokens) {
        // Prices are looked up by the pair of provider code and model name rather than by alias.
        return tokenPricingCalculator.calculateByProviderCodeAndModel(providerCode, modelName, promptTokens, completionTokens);
    }

    @Override
    public PointRecordEntity recordTokenUsage(String apiKeyId, String userId, String modelAlias,
                                              String modelName, String providerCode, String requestId,
                                              int promptTokens, int completionTokens, int totalTokens,
                                              boolean isStream, Long orgId) {
        // 计算积分及价格快照
        PricingBreakdown breakdown = tokenPricingCalculator.calculateBreakdownByProviderCodeAndModel(providerCode, modelName, promptTokens, completionTokens);

        PointRecordEntity record = new PointRecordEntity();
        record.setApiKeyId(apiKeyId);
        record.setUserId(userId);
        record.setModelAlias(modelAlias);
        record.setModelName(modelName);
        record.setProviderCode(providerCode);
        record.setRequestId(requestId);
        record.setPromptTokens(promptTokens);
        record.setCompletionTokens(completionTokens);
        // totalTokens is stored as passed in; it is not recomputed from the prompt and completion
        // counts.
        record.setTotalTokens(totalTokens);
        record.setPointsConsumed(breakdown.getPoints());
        // The stream flag is stored as 1 for true and 0 for false.
        record.setIsStream(isStream ? 1 : 0);
        record.setSnapshotInputPrice(breakdown.getInputPrice());
        record.setSnapshotOutputPrice(breakdown.getOutputPrice());
        record.setSnapshotMarkupRatio(breakdown.getMarkupRatio());
        record.setSnapshotPointsPerYuan(breakdown.getPointsPerYuan());
        record.setSnapshotInputCost(breakdown.getInputCost());
        record.setSnapshotOutputCost(breakdown.getOutputCost());

        // 设置组织ID和操作人ID
        if (orgId != null) {
            record.setOrgId(orgId);
        }
        // operatorId is the numeric form of userId. A userId such as "abc" gives null here while
        // the string userId is still stored.
        record.setOperatorId(parseUserId(userId));

        // The save is wrapped in try/catch so a database failure does not stop the deduction or
        // the return.
        try {
            pointRecordService.save(record);
            log.info("积分消费记录已保存: model={}, provider={}, tokens={}/{}/{}, points={}, requestId={}",
                    modelName, providerCode, promptTokens, completionTokens, totalTokens,
                    breakdown.getPoints().toPlainString(), requestId);
        } catch (Exception e) {
            log.error("保存积分消费记录失败: requestId={}", requestId, e);
        }

        // 远程积分扣费
        deductPoints(record, orgId);

        return record;
    }

    @Override
    public PointRecordEntity recordMcpToolUsage(String userId, String toolCode, String toolName,
                                                BigDecimal points, String requestId, Long orgId) {
        // Null, zero or negative points produce no record and no deduction, and the method returns
        // null.
        if (points == null || points.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }

        PointRecordEntity record = new PointRecordEntity();
        record.setUserId(userId);
        // The fixed "MCP_TOOL" alias and "mcp" provider code mark tool charges. The tool code sits
        // in modelName, and all token counts are 0.
        record.setModelAlias("MCP_TOOL");
        record.setModelName(toolCode);
        record.setProviderCode("mcp");
        record.setRequestId(requestId);
        record.setPromptTokens(0);
        record.setCompletionTokens(0);
        record.setTotalTokens(0);
        record.setPointsConsumed(points);
        record.setIsStream(0);
        // When toolName is null the remark falls back to the tool code.
        record.setRemark("MCP工具调用: " + (toolName != null ? toolName : toolCode));

        if (orgId != null) {
            record.setOrgId(orgId);
        }
        record.setOperatorId(parseUserId(userId));

        try {
            pointRecordService.save(record);
            log.info("MCP工具积分消费记录已保存: tool={}, points={}, requestId={}",
                    toolCode, points.toPlainString(), requestId);
        } catch (Exception e) {
            log.error("保存MCP工具积分消费记录失败: requestId={}", requestId, e);
        }

        // 远程积分扣费
        deductPoints(record, orgId);

        return record;
    }

    /**
     * 远程积分扣费
     */
    private void deductPoints(PointRecordEntity record, Long orgId) {
        // Without an organization the remote charge is skipped entirely, with a warning.
        if (orgId == null) {
            log.warn("组织ID为空，跳过远程积分扣费: userId={}, requestId={}", record.getUserId(), record.getRequestId());
            return;
        }

        try {
            DirectConsumePointsDto dto = new DirectConsumePointsDto();
            // userId is parsed again here, so a non-numeric id is sent as null.
            dto.setUserId(parseUserId(record.getUserId()));
            dto.setOrgId(orgId);
            dto.setPoints(record.getPointsConsumed());
            dto.setDescription(null);
            // The request id is reused as the remote task id, which links the deduction to the
            // local record.
            dto.setTaskId(record.getRequestId());
            // The timestamp is in epoch seconds; for example, 12_345_678 ms becomes 12_345.
            dto.setTimestamp(System.currentTimeMillis() / 1000);
            dto.setTaskType("agent");

            // A non-success result is only logged. The call is not retried and the local record is
            // not marked.
            R<String> result = aipPointConsumer.directConsumePoints(dto);
            if (R.isSuccess(result)) {
                log.info("远程积分扣费成功: orgId={}, userId={}, points={}, requestId={}",
                        orgId, record.getUserId(), record.getPointsConsumed(), record.getRequestId());
            } else {
                log.error("远程积分扣费失败: orgId={}, userId={}, points={}, requestId={}, result={}",
                        orgId, record.getUserId(), record.getPointsConsumed(), record.getRequestId(), result);
            }
        } catch (Exception e) {
            log.error("远程积分扣费异常: orgId={}, userId={}, points={}, requestId={}",
                    orgId, record.getUserId(), record.getPointsConsumed(), record.getRequestId(), e);
        }
    }

    /**
     * 安全解析userId为Long
     */
    private Long parseUserId(String userId) {
        // A null, empty or whitespace-only id returns null without a warning. Only text that fails
        // Long.parseLong is logged.
        if (userId == null || userId.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(userId);
        } catch (NumberFormatException e) {
            log.warn("userId 无法转为 Long: {}", userId);
            return null;
        }
    }
}
