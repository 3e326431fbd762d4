package com.telletro.infra.harness.point.mapper;

import com.telletro.infra.harness.point.dto.PricingInfo;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Token 定价 Mapper
 * <p>
 * 从 {@code llm_model_pricing} 表中查询模型定价与利润配置。
 * 支持通过模型别名、Provider ID、提供方编码+模型名称三种方式查询。
 * 查询结果用于在 {@link com.telletro.infra.harness.point.service.TokenPricingCalculator} 中
 * 计算积分消耗。
 * <p>
 * 查询结果映射到 {@link PricingInfo} DTO。
 */
@Mapper
public interface TokenPricingMapper {

    /**
     * 根据 Provider ID 查询模型定价
     * <p>
     * 查询 {@code llm_model_pricing} 表中对应 {@code provider_id} 的记录，
     * 仅取最新一条（按 {@code add_time DESC} 排序）。
     *
     * @param providerId 模型提供方配置 ID
     * @return 定价信息，未找到时返回 null
     */
    @Select("SELECT input_price, output_price, markup_ratio, points_per_yuan " +
            "FROM llm_model_pricing " +
            "WHERE provider_id = #{providerId} " +
            "ORDER BY add_time DESC LIMIT 1")
    PricingInfo selectByProviderId(@Param("providerId") String providerId);

    /**
     * 根据模型别名查询模型定价
     * <p>
     * 查询 {@code llm_model_pricing} 表中对应 {@code model_alias} 的记录。
     *
     * @param modelAlias 模型别名
     * @return 定价信息，未找到时返回 null
     */
    @Select("SELECT input_price, output_price, markup_ratio, points_per_yuan " +
            "FROM llm_model_pricing " +
            "WHERE model_alias = #{modelAlias} " +
            "ORDER BY add_time DESC LIMIT 1")
    PricingInfo selectByModelAlias(@Param("modelAlias") String modelAlias);

    /**
     * 根据提供方编码和模型名称查询模型定价
     * <p>
     * 查询 {@code llm_model_pricing} 表，同时匹配 {@code provider_code} 和 {@code model_name}。
     *
     * @param providerCode 提供方编码
     * @param modelName    模型名称
     * @return 定价信息，未找到时返回 null
     */
    @Select("SELECT input_price, output_price, markup_ratio, points_per_yuan " +
            "FROM llm_model_pricing " +
            "WHERE provider_code = #{providerCode} AND model_name = #{modelName} " +
            "ORDER BY add_time DESC LIMIT 1")
    PricingInfo selectByProviderCodeAndModel(@Param("providerCode") String providerCode,
                                             @Param("modelName") String modelName);
}
