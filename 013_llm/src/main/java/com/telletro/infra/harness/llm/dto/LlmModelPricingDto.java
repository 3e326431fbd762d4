/*
 * Serializable pricing record for one provider's model, with Lombok-generated accessors.
 */
package com.telletro.infra.harness.llm.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/** 模型价格配置数据传输对象 */
@Data
public class LlmModelPricingDto implements Serializable {
	/**
	 * A fixed version ID keeps serialized objects readable as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String providerId;
	private String providerCode;
	private String providerName;
	private String modelName;
	private String modelAlias;
	/**
	 * BigDecimal keeps per-1K-token prices exact, so cost sums avoid binary floating-point
	 * rounding.
	 */
	private BigDecimal inputPrice; // 每1K token输入价格（元）
	private BigDecimal outputPrice; // 每1K token输出价格（元）
	private BigDecimal markupRatio; // markup倍率
	private Integer pointsPerYuan; // 1元兑换的AI币数量
}
