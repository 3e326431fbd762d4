/*
 * Maps one row of the point_record table, recording the points charged for a single model request.
 * It holds the request's token counts and model identity, plus snapshot copies of the pricing
 * values stored alongside each record. Column types and lengths come from the table-definition
 * annotations on each field.
 */
package com.telletro.infra.harness.point.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper = true, Lombok's equals and hashCode also compare the fields inherited from
 * InfraBaseEntity, not just the ones declared here.
 */
@Data
@TableName("point_record")
@TableComment("积分消费记录")
@EqualsAndHashCode(callSuper = true)
public class PointRecordEntity extends InfraBaseEntity {

    @TableField("api_key_id")
    @ColumnType(length = 32)
    @ColumnComment("关联API Key ID")
    private String apiKeyId;

    @TableField("user_id")
    @ColumnType(length = 64)
    @ColumnComment("用户标识")
    private String userId;

    @TableField("model_alias")
    @ColumnType(length = 100)
    @ColumnComment("模型别名")
    private String modelAlias;

    @TableField("model_name")
    @ColumnType(length = 100)
    @ColumnComment("实际模型名称")
    private String modelName;

    @TableField("provider_code")
    @ColumnType(length = 50)
    @ColumnComment("提供商编码")
    private String providerCode;

    @TableField("request_id")
    @ColumnType(length = 64)
    @ColumnComment("请求ID")
    private String requestId;

    @TableField("prompt_tokens")
    @ColumnType(length = 11)
    @ColumnComment("提示词token数")
    private Integer promptTokens;

    @TableField("completion_tokens")
    @ColumnType(length = 11)
    @ColumnComment("补全token数")
    private Integer completionTokens;

    @TableField("total_tokens")
    @ColumnType(length = 11)
    @ColumnComment("总token数")
    private Integer totalTokens;

    /**
     * DECIMAL(12,4) allows up to 8 integer digits and 4 decimal places, so fractional point
     * charges are kept.
     */
    @TableField("points_consumed")
    @ColumnType(length = 12, decimalLength = 4)
    @ColumnComment("消耗积分数")
    private BigDecimal pointsConsumed;

    /**
     * Stored as an integer flag, 0 or 1, rather than a Boolean.
     */
    @TableField("is_stream")
    @ColumnType(length = 1)
    @ColumnComment("是否流式请求：0否1是")
    private Integer isStream;

    @TableField("remark")
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment("备注")
    private String remark;

    /**
     * The four snapshot pricing columns hold the same quantities as PricingInfo's inputPrice,
     * outputPrice, markupRatio and pointsPerYuan, stored per record.
     */
    @TableField("snapshot_input_price")
    @ColumnType(length = 12, decimalLength = 4)
    @ColumnComment("输入单价快照（元/百万tokens）")
    private BigDecimal snapshotInputPrice;

    @TableField("snapshot_output_price")
    @ColumnType(length = 12, decimalLength = 4)
    @ColumnComment("输出单价快照（元/百万tokens）")
    private BigDecimal snapshotOutputPrice;

    /**
     * DECIMAL(5,2) caps the stored percentage at 999.99.
     */
    @TableField("snapshot_markup_ratio")
    @ColumnType(length = 5, decimalLength = 2)
    @ColumnComment("上浮比例快照（%）")
    private BigDecimal snapshotMarkupRatio;

    @TableField("snapshot_points_per_yuan")
    @ColumnType(length = 11)
    @ColumnComment("积分换算比例快照（1元=N积分）")
    private Integer snapshotPointsPerYuan;

    /**
     * Eight decimal places leave room for small amounts: for example, 1,000 tokens at 2 yuan per
     * million tokens is 0.002 yuan.
     */
    @TableField("snapshot_input_cost")
    @ColumnType(length = 12, decimalLength = 8)
    @ColumnComment("输入费用快照（元）")
    private BigDecimal snapshotInputCost;

    @TableField("snapshot_output_cost")
    @ColumnType(length = 12, decimalLength = 8)
    @ColumnComment("输出费用快照（元）")
    private BigDecimal snapshotOutputCost;

}
