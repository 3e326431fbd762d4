/*
 * Adds up point consumption records into one row per calendar day, for one organization and a set
 * of user ids. It builds a MyBatis-Plus grouped aggregate query and runs it through selectMaps.
 * Each raw row map is turned into a PointDailyUsageDto by three static helpers: one for the day,
 * one for the counts and one for the points. The helpers keep odd column types or null values from
 * failing the whole call. Spring only creates the bean when telletro.point.enabled is "true".
 */
package com.telletro.infra.harness.point.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.point.dto.PointDailyUsageDto;
import com.telletro.infra.harness.point.entity.PointRecordEntity;
import com.telletro.infra.harness.point.mapper.PointRecordMapper;
import com.telletro.infra.harness.point.service.IPointRecordService;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * 积分消费记录 服务实现
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class PointRecordServiceImpl
        extends IBaseServiceImpl<PointRecordEntity, PointRecordMapper>
        implements IPointRecordService {

    /**
     * The time window is half-open, from inclusive and to exclusive. A null bound drops that side,
     * so two nulls cover all time for the given owners.
     */
    @Override
    public List<PointDailyUsageDto> dailyUsage(Long orgId, Collection<String> ownerIds, Date from, Date to) {
        // 未给 orgId 或空 ownerIds 时不做全量查询，直接返回空结果
        if (orgId == null || ownerIds == null || ownerIds.isEmpty()) {
            // Only the size of ownerIds is logged, never the ids themselves; a null collection is
            // logged as 0.
            log.warn("[PointRecord] dailyUsage 缺少归属条件，按空结果处理（不给全量）: orgId={}, ownerIds={}",
                    orgId, ownerIds == null ? 0 : ownerIds.size());
            return List.of();
        }
        // 聚合列别名
        final String statDayCol = "stat_day";
        final String statCountCol = "stat_count";
        final String statTokensCol = "stat_tokens";
        final String statPointsCol = "stat_points";
        // LinkedHashSet drops duplicate ids but keeps their first-seen order, so the IN list has
        // no repeats. For example, [a, b, a] becomes [a, b].
        Collection<String> ownerIdsDistinct = new LinkedHashSet<>(ownerIds);
        QueryWrapper<PointRecordEntity> wrapper = new QueryWrapper<>();
        wrapper
                .select(
                        // 按日分组取自然日
                        "DATE(add_time) AS " + statDayCol,
                        "COUNT(*) AS " + statCountCol,
                        // total_tokens 可为 NULL，按 0 累加
                        "SUM(CASE WHEN total_tokens IS NOT NULL THEN total_tokens ELSE 0 END) AS " + statTokensCol,
                        // points_consumed 同理允许为 NULL
                        "SUM(CASE WHEN points_consumed IS NOT NULL THEN points_consumed ELSE 0 END) AS " + statPointsCol)
                .eq("org_id", orgId)
                .in("user_id", ownerIdsDistinct)
                // 仅当传入非空时才加 add_time 区间
                .ge(from != null, "add_time", from)
                .lt(to != null, "add_time", to)
                .groupBy("DATE(add_time)")
                .orderByAsc(statDayCol);
        // Each map is keyed by the aliases defined above, which is why the same constants are used
        // to read the values back.
        List<Map<String, Object>> rawRows = this.getBaseMapper().selectMaps(wrapper);
        List<PointDailyUsageDto> result = new ArrayList<>();
        for (Map<String, Object> row : rawRows) {
            // Null rows are skipped on purpose, so one bad row cannot stop the loop.
            if (row == null) {
                continue;
            }
            String day = normalizeDay(row.get(statDayCol));
            if (day == null) {
                // 日期列为空或无法识别时跳过该行
                log.warn("[PointRecord] dailyUsage 返回无法识别的日期列，跳过该行: raw={}", row.get(statDayCol));
                continue;
            }
            // Count and tokens go through asLong and points go through asDecimal. A missing or
            // non-numeric value therefore becomes 0 and does not throw.
            result.add(new PointDailyUsageDto(
                    day,
                    asLong(row.get(statCountCol)),
                    asLong(row.get(statTokensCol)),
                    asDecimal(row.get(statPointsCol))));
        }
        return result;
    }

    /**
     * 将分组列转为日字符串：截取 {@code 'T'} 或空格之前的部分，兼容日期时间形式的返回值。
     */
    private static String normalizeDay(Object statDayValue) {
        if (statDayValue == null) {
            return null;
        }
        // The value is trimmed first, so a blank string counts as unrecognized and the caller
        // skips the row.
        String text = String.valueOf(statDayValue).trim();
        if (text.isEmpty()) {
            return null;
        }
        // A 'T' separator is checked before a space. So both "yyyy-MM-ddTHH:mm" and "yyyy-MM-dd
        // HH:mm:ss" come out as "yyyy-MM-dd", and a plain date passes through unchanged.
        int tPos = text.indexOf('T');
        if (tPos < 0) {
            tPos = text.indexOf(' ');
        }
        // The check is tPos > 0 rather than >= 0, so a separator at index 0 returns the whole text
        // instead of an empty day.
        return tPos > 0 ? text.substring(0, tPos) : text;
    }

    /**
     * A null value is not a Number, so it becomes 0. Fractional sums are truncated by longValue;
     * for example, 12.7 becomes 12.
     */
    private static long asLong(Object value) {
        // SUM/COUNT 可能返回不同的数值类型，统一转为 long，非数值按 0 处理
        if (value instanceof Number number) {
            return number.longValue();
        }
        return 0L;
    }

    private static BigDecimal asDecimal(Object value) {
        // 将积分聚合列转为 BigDecimal，无法解析时按 0 处理
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal decimal) {
            return decimal;
        }
        if (value instanceof Number number) {
            // Going through toString keeps the printed digits instead of the binary value of a
            // double. For example, Double 1.1 becomes exactly 1.1, not 1.100000000000000088…
            return new BigDecimal(number.toString());
        }
        try {
            // Text such as " 3.25 " is trimmed and parsed to 3.25. Anything that cannot be parsed
            // is logged and becomes 0.
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            log.warn("[PointRecord] 积分聚合列无法解析成数字，按 0 处理: raw={}", value);
            return BigDecimal.ZERO;
        }
    }
}
