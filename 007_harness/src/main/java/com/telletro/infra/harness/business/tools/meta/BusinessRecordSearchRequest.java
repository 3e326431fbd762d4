/*
 * Arguments of business_record_search: the same conditions as the record list page, plus field
 * filters that need a functionId. Every condition is optional; @JsonAlias lets snake_case keys fill
 * the camelCase properties.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 业务记录检索的入参。
 */
@Data
public class BusinessRecordSearchRequest {

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
            + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;

    /**
     * Field filters are only meaningful inside one function, so the model is told to supply this
     * whenever filters is non-empty.
     */
    @ToolParam(value = "只查这个功能的记录（功能 ID，来自 business_function_list）；带字段条件 filters 时必填", required = false)
    @JsonAlias("function_id")
    private String functionId;

    @ToolParam(value = "只查这个分组下的记录（分组 ID，连子分组一起）", required = false)
    @JsonAlias("group_id")
    private String groupId;

    @ToolParam(value = "只查这一类功能的记录", required = false, enumValues = {"STRUCTURED", "CONTENT"})
    private String kind;

    @ToolParam(value = "标题关键字（包含匹配，命中名称字段那一列）", required = false)
    private String keyword;

    /**
     * Both bounds are plain text here; the two accepted shapes are only described to the model,
     * and this class does no parsing.
     */
    @ToolParam(value = "录入时间下界：yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss", example = "2026-01-01", required = false)
    @JsonAlias("start_time")
    private String startTime;

    @ToolParam(value = "录入时间上界：yyyy-MM-dd（含当天）或 yyyy-MM-dd HH:mm:ss", example = "2026-01-31", required = false)
    @JsonAlias("end_time")
    private String endTime;

    @ToolParam(value = "来源：human（人录入）/ agent（智能体写入）/ imported（导入收录）", required = false,
            enumValues = {"human", "agent", "imported"})
    @JsonAlias("source_type")
    private String sourceType;

    /**
     * Boolean and Integer wrappers stay null when a key is absent, so "not given" stays distinct
     * from false or 0.
     */
    @ToolParam(value = "只看我录入的（默认 false）", required = false)
    @JsonAlias("only_mine")
    private Boolean onlyMine;

    @ToolParam(value = "排序键：add_time / update_time / title，或该功能一个可搜索字段的编码（默认按录入时间倒序）", required = false)
    @JsonAlias("order_field")
    private String orderField;

    @ToolParam(value = "是否升序（默认 false，即倒序）", required = false)
    @JsonAlias("order_asc")
    private Boolean orderAsc;

    @ToolParam(value = "页码（从 1 开始，默认 1）", required = false)
    @JsonAlias("page_num")
    private Integer pageNum;

    /**
     * The default of 10 and the cap of 30 are only stated to the model; this property stays null
     * unless the call sends a value.
     */
    @ToolParam(value = "每页条数（默认 10，最多 30）", required = false)
    @JsonAlias("page_size")
    private Integer pageSize;

    /**
     * Starts as an empty list, so a call that omits filters binds to no conditions rather than
     * null.
     */
    @ToolParam(value = "字段条件（并且关系）：每条是 {fieldCode, value, valueEnd}，字段必须是该功能勾了「可搜索」的", required = false)
    private List<BusinessFieldFilterParam> filters = new ArrayList<>();
}
