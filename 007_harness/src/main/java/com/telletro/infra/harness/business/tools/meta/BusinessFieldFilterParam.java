/*
 * Holds one search condition on a searchable field; value acts as an exact or substring match for
 * text and as the lower bound for numeric and date fields, and valueEnd adds an optional upper
 * bound.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

/**
 * 单条字段筛选条件：字段编码、匹配值，以及数值型 / 日期型字段的区间上界。
 */
@Data
public class BusinessFieldFilterParam {

    /**
     * The alias lets callers send the snake_case key as well as fieldCode.
     */
    @ToolParam("字段编码：必须是该功能里勾了「可搜索」的那个字段（取自 business_function_fields 的「可搜索」列）")
    @JsonAlias("field_code")
    private String fieldCode;

    @ToolParam(value = "匹配值。单选（SELECT）型必须是该字段选项值之一（整值相等）；其余文本型按包含匹配；数值型与日期型是区间下界。日期型写 yyyy-MM-dd（DATE）或 yyyy-MM-dd HH:mm:ss（DATETIME），数值型写不带千分位的数字文本",
            example = "2026-01-01", required = false)
    private String value;

    @ToolParam(value = "区间上界，只有数值型与日期型字段有意义（只给 value 就是「不小于它」，只给 value_end 就是「不大于它」）",
            required = false)
    @JsonAlias("value_end")
    private String valueEnd;
}
