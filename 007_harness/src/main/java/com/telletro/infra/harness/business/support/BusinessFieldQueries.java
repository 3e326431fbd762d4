/*
 * Central source of field-definition query wrappers that either apply or skip the not-deleted
 * filter. Callers therefore share one definition of a live field. The lambda form and the
 * string-column form must agree on both the column and the value 0.
 */
package com.telletro.infra.harness.business.support;

import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

/**
 * 字段定义表查询片段的收口点。
 *
 * <p>这里把「未删除」固化成一处不变量：lambda 形态按实体自身的 {@code getDeleted()} 取值，
 * aggregate 形态按列名 {@code deleted} 取值，未来这个字段再变也只动这里一处。
 */
public final class BusinessFieldQueries {

    private static final String DELETED_COLUMN = "deleted";
    /** 字段存活值——与字段实体的 {@code deleted} 一致（0=正常）。 */
    private static final int ACTIVE = 0;

    private BusinessFieldQueries() {
    }

    /** lambda 条件：仅未删除的字段（{@code deleted = 0}）；需要再追加条件用 {@code .eq(...)} 续链。 */
    public static LambdaQueryWrapper<BusinessFieldEntity> active() {
        // Each call builds a new wrapper, so conditions one caller chains on never leak to another
        // caller.
        return Wrappers.<BusinessFieldEntity>lambdaQuery().eq(BusinessFieldEntity::getDeleted, ACTIVE);
    }

    /**
     * aggregate 形态查询：{@code getOne} / {@code count} 这类只看聚合值的场景。
     * 与 {@link #active()} 同一份「未删除」语义，只是列名绑定（Column）而非 SFunction。
     */
    public static QueryWrapper<BusinessFieldEntity> activeAggregate() {
        return Wrappers.<BusinessFieldEntity>query().eq(DELETED_COLUMN, ACTIVE);
    }

    /** 不过滤 deleted 的 lambda 条件（需要看到已删字段的场景）。 */
    public static LambdaQueryWrapper<BusinessFieldEntity> includingDisabled() {
        // Returns a lambda wrapper with no conditions at all. Callers add their own filters, and
        // deleted rows stay visible.
        return Wrappers.lambdaQuery();
    }
}
