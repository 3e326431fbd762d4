package com.telletro.infra.harness.point.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 定价信息
 */
@Data
public class PricingInfo {

    /** 输入价格（元/百万tokens） */
    private BigDecimal inputPrice;

    /** 输出价格（元/百万tokens） */
    private BigDecimal outputPrice;

    /** 上浮比例(%) */
    private BigDecimal markupRatio;

    /** 1元等于多少积分 */
    private Integer pointsPerYuan;

}
