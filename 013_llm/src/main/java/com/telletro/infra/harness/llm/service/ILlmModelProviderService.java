/*
 * Declares operations on model provider configurations, most of them scoped by an organization ID:
 * create, update, delete, detail and code lookup; listing providers that are active, that support
 * a model alias or that belong to a category; switching a provider's state; choosing one provider
 * for an alias; and checking model access. Two calls work from raw connection data instead of
 * stored rows: testProvider checks a DTO's connectivity, and fetchModelsFromProvider lists model
 * names from a base URL and API key.
 */
package com.telletro.infra.harness.llm.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.llm.dto.LlmModelProviderDto;
import com.telletro.infra.harness.llm.dto.LlmModelTestResult;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;

import java.util.List;

/**
 * 大模型提供商配置服务接口
 */
public interface ILlmModelProviderService extends IBaseService<LlmModelProviderEntity> {

    /**
     * 新增大模型提供商配置
     *
     * @param dto        数据传输对象
     * @param authUserId 当前认证用户 ID
     * @param orgId      当前组织/租户 ID
     * @return 保存后的实体
     */
    LlmModelProviderEntity createProvider(LlmModelProviderDto dto, Long authUserId, Long orgId);

    /**
     * 更新大模型提供商配置
     *
     * @param dto   数据传输对象
     * @param orgId 当前组织/租户 ID
     * @return 更新后的实体
     */
    LlmModelProviderEntity updateProvider(LlmModelProviderDto dto, Long orgId);

    /**
     * 删除提供商配置
     *
     * @param providerCode 提供商编码
     * @param orgId        当前组织/租户 ID
     */
    void deleteProvider(String providerCode, Long orgId);

    /**
     * 查询某条详情
     *
     * @param id    主键 ID
     * @param orgId 当前组织/租户 ID
     * @return 实体
     */
    LlmModelProviderEntity getProviderDetail(String id, Long orgId);

    /**
     * 根据 providerCode 获取提供商配置
     *
     * @param providerCode 提供商编码
     * @param orgId        组织/租户 ID
     * @return 实体
     */
    LlmModelProviderEntity getByProviderCode(String providerCode, Long orgId);

    /**
     * 查询某模型别名支持并可用的提供商列表
     */
    List<LlmModelProviderEntity> listActiveByModelAlias(String modelAlias, Long orgId);

    /**
     * 查询当前可用的提供商
     */
    List<LlmModelProviderEntity> listActiveProviders(Long orgId);

    /**
     * 根据分类查询可用的提供商列表
     */
    List<LlmModelProviderEntity> listByCategory(String category, Long orgId);

    /**
     * Takes the same code and organization pair as deleteProvider and getByProviderCode; what the
     * returned String holds is left to the implementation.
     */
    String activateProvider(String providerCode, Long orgId);

    /**
     * Same parameters and String result as activateProvider.
     */
    String deactivateProvider(String providerCode, Long orgId);

    /**
     * 根据模型别名选择提供商
     *
     * @param modelAlias 模型别名
     * @param orgId      组织/租户 ID
     * @return 选中的提供商实体
     */
    LlmModelProviderEntity selectProviderByAlias(String modelAlias, Long orgId);

    /**
     * Takes a model name rather than a model alias, and answers for the given organization with a
     * plain boolean.
     */
    boolean isModelAccessible(String modelName, Long orgId);

    /**
     * 测试提供商连通性
     *
     * @param dto 提供商配置
     * @return 测试结果
     */
    LlmModelTestResult testProvider(LlmModelProviderDto dto);

    /**
     * 从提供商获取可用模型列表
     *
     * @param baseUrl 提供商 Base URL
     * @param apiKey  API Key
     * @return 模型名称列表
     */
    List<String> fetchModelsFromProvider(String baseUrl, String apiKey);
}
