/*
 * Holds one day's aggregated usage: call count, token total and points spent. zero builds the
 * entry for a day with no recorded usage, with both counts at 0 and points at BigDecimal.ZERO.
 */
package com.telletro.infra.harness.point.dto;

import java.math.BigDecimal;

/**
 * 单日用量聚合 DTO
 *
 * @param day          日期
 * @param requestCount 当日调用次数
 * @param tokenSum     当日 token 总量
 * @param points       当日消耗积分合计
 */
public record PointDailyUsageDto(
        String day,
        long requestCount,
        long tokenSum,
        BigDecimal points
) {
    public static PointDailyUsageDto zero(String day) {
        return new PointDailyUsageDto(day, 0L, 0L, BigDecimal.ZERO);
    }
}
