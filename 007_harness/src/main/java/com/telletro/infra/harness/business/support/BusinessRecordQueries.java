/*
 * Builds MyBatis-Plus wrappers for business_record that always restrict to rows whose has_delete
 * equals the LEGAL value. Four forms are offered: lambda query, lambda update, string column and
 * list projection. liveForList adds a column projection on top of live(), so list queries drop the
 * large content column and drop data_json unless asked for it.
 */
package com.telletro.infra.harness.business.support;

import com.telletro.infra.common.facade.enums.HasDeleteEnums;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

/**
 * 业务记录 {@code business_record} 表查询片段的收口点。
 *
 * <p>存活记录以 {@code has_delete} 列等于 {@code HasDeleteEnums.LEGAL} 判定，手写查询需显式带上该条件，
 * 否则软删的记录会出现在列表 / 统计里。
 *
 * <p>这里把「存活记录」固化成一处不变量：所有列表类查询用 {@link #live()}，
 * 统计类（aggregate）查询用 {@link #liveAggregate()}。未来这列再变语义也只动这里一处。
 */
public final class BusinessRecordQueries {

    /** 大字段列名：列表视图按需回传。 */
    private static final String DATA_JSON_COLUMN = "data_json";
    /** 大字段列名：列表视图不回传。 */
    private static final String CONTENT_COLUMN = "content";
    /** 逻辑删除列名。 */
    private static final String HAS_DELETE_COLUMN = "has_delete";

    private BusinessRecordQueries() {
        // 静态工具类，禁止实例化
    }

    /** lambda 条件：仅存活记录；需要再追加条件用 {@code .eq(...)} 续链。 */
    public static LambdaQueryWrapper<BusinessRecordEntity> live() {
        // Each call returns a new wrapper, and conditions chained by callers are added alongside
        // the live filter.
        return Wrappers.<BusinessRecordEntity>lambdaQuery()
                .eq(BusinessRecordEntity::getHasDelete, HasDeleteEnums.LEGAL.value);
    }

    /** lambda 更新条件：仅存活记录——批量改写走这里，防把软删记录"复活"。 */
    public static LambdaUpdateWrapper<BusinessRecordEntity> liveUpdate() {
        // Updates built on this wrapper can only match live rows; the set clauses are left to the
        // caller.
        return Wrappers.<BusinessRecordEntity>lambdaUpdate()
                .eq(BusinessRecordEntity::getHasDelete, Integer.valueOf(HasDeleteEnums.LEGAL.value));
    }

    /**
     * 列表查询：存活记录，并去掉列表不需要的大字段。
     *
     * <p>{@code select(Class, Predicate)} 保留 predicate 为 true 的字段：{@code content} 一律不选，
     * {@code data_json} 仅在 {@code keepDataJson} 为 true 时保留。
     *
     * @param keepDataJson 是否回传 {@code data_json} 列
     */
    public static LambdaQueryWrapper<BusinessRecordEntity> liveForList(boolean keepDataJson) {
        // Example: keepDataJson=false keeps every field except content and data_json. With true,
        // data_json is kept too. content is dropped either way.
        return live().select(BusinessRecordEntity.class, column -> {
            String name = column.getColumn();
            if (CONTENT_COLUMN.equals(name)) {
                return false;
            }
            return keepDataJson || !DATA_JSON_COLUMN.equals(name);
        });
    }

    /**
     * aggregate 形态查询：{@code count} 这类只关心聚合值的场景。
     * <p>与 {@link #live()} 同一份「存活」语义，只是列名绑定（Column）而非 SFunction。
     */
    public static QueryWrapper<BusinessRecordEntity> liveAggregate() {
        // Binds by raw column name, so HAS_DELETE_COLUMN must stay in step with the entity mapping
        // of getHasDelete.
        return Wrappers.<BusinessRecordEntity>query().eq(HAS_DELETE_COLUMN, HasDeleteEnums.LEGAL.value);
    }
}
