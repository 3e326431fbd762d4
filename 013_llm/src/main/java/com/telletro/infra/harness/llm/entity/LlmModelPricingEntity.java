/*
 * Maps one row of llm_model_pricing. A row holds a model under a provider, its input and output
 * token prices, a markup percentage and a yuan-to-points rate. It only stores these values and
 * leaves any billing arithmetic to callers.
 */
package com.telletro.infra.harness.llm.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
@TableComment("LLM模型费率配置")
@TableName("llm_model_pricing")
public class LlmModelPricingEntity extends InfraBaseEntity {

    @TableField("provider_id")
    @ColumnType(length = 32)
    @ColumnComment("关联提供商ID")
    private String providerId;

    /**
     * Provider code and name are stored copies kept beside providerId. This class does not keep
     * them in step with the provider record they refer to.
     */
    @TableField("provider_code")
    @ColumnType(length = 50)
    @ColumnComment("提供商编码")
    private String providerCode;

    @TableField("provider_name")
    @ColumnType(length = 100)
    @ColumnComment("提供商名称")
    private String providerName;

    @TableField("model_name")
    @ColumnType(length = 100)
    @ColumnComment("模型名称")
    private String modelName;

    @TableField("model_alias")
    @ColumnType(length = 100)
    @ColumnComment("模型别名")
    private String modelAlias;

    /**
     * Prices are BigDecimal with 12 digits, 4 of them after the point, so the largest storable
     * price is 99999999.9999. A value such as 0.00015 has more decimals than the column keeps.
     */
    @TableField("input_price")
    @ColumnType(length = 12, decimalLength = 4)
    @ColumnComment("输入价格（元/百万tokens）")
    private BigDecimal inputPrice;

    @TableField("output_price")
    @ColumnType(length = 12, decimalLength = 4)
    @ColumnComment("输出价格（元/百万tokens）")
    private BigDecimal outputPrice;

    /**
     * Five digits with two decimals caps the stored percentage at 999.99.
     */
    @TableField("markup_ratio")
    @ColumnType(length = 5, decimalLength = 2)
    @ColumnComment("上浮比例（%）")
    private BigDecimal markupRatio;

    /**
     * The rate is stored as an Integer, so it cannot hold a fractional number of points per yuan.
     */
    @TableField("points_per_yuan")
    @ColumnType(length = 11)
    @ColumnComment("积分换算比例（1元=N积分）")
    private Integer pointsPerYuan;

}
