/*
 * One filter condition on business data, matched by field code, with an optional end value for a
 * range.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 业务数据的字段筛选条件。
 *
 * <p><b>各属性含义：</b></p>
 * <ul>
 *   <li>{@code fieldCode} — 字段编码（如 city）</li>
 *   <li>{@code value} — 筛选值</li>
 *   <li>{@code valueEnd} — 区间查询的结束值（可选）</li>
 * </ul>
 */
@Data
public class BusinessFieldFilterDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldCode;
    private String value;
    /**
     * Values stay strings whatever the field's type.
     */
    private String valueEnd;
}
