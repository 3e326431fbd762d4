package com.telletro.infra.harness.llm.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.llm.dto.LlmModelPricingDto;
import com.telletro.infra.harness.llm.entity.LlmModelPricingEntity;

import java.util.List;
import java.util.Map;

/**
 * 大模型费率配置服务接口
 */
public interface ILlmModelPricingService extends IBaseService<LlmModelPricingEntity> {
    
    /**
     * 根据提供商 ID 获取费率配置列表
     * 
     * @param providerId 提供商 ID
     * @return 费率配置列表
     */
    List<LlmModelPricingEntity> listByProviderId(String providerId);
    
    /**
     * 保存或更新费率配置
     * 
     * @param dto 费率配置 DTO
     * @return 费率配置实体
     */
    LlmModelPricingEntity saveOrUpdatePricing(LlmModelPricingDto dto);
    
    /**
     * 删除费率配置
     * 
     * @param pricingId 费率配置 ID
     */
    void deletePricing(String pricingId);
    
    /**
     * 根据模型别名获取费率配置
     * 
     * @param modelAlias 模型别名
     * @return 费率配置实体
     */
    LlmModelPricingEntity getPricingByModelAlias(String modelAlias);
    
    /**
     * 计算积分消耗
     * 
     * @param modelAlias 模型别名
     * @param inputTokens 输入 token 数
     * @param outputTokens 输出 token 数
     * @return 积分消耗
     */
    long calculatePoints(String modelAlias, int inputTokens, int outputTokens);
    
    /**
     * 批量获取费率配置
     * 
     * @param providerIds 提供商 ID 列表
     * @return 费率配置 Map (providerId -> pricing)
     */
    Map<String, LlmModelPricingEntity> getPricingMap(List<String> providerIds);
}
