/*
 * Request for one batch field-update call: a required purpose sentence plus a list of field edits.
 * Each entry names its function and its field, and the whole list goes through a custom
 * deserializer.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 默认的「一个目的 + 一批被改的字段」壳。
 *
 * <p>字段清单由 {@link BusinessFieldUpdateListDeserializer} 反序列化。</p>
 */
@Data
public class BusinessFieldUpdateBatchRequest {

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
            required = true)
    private String purpose;

    /**
     * Starts as an empty list, so a request that leaves out this key gets no entries instead of
     * null. A value that is present is read by the custom deserializer, not by Jackson's default
     * list handling.
     */
    @ToolParam(value = "要修改的字段清单。每一条<em>必须</em>同时给 functionId 与 fieldId（都来自 business_function_fields 的表），两个 ID 配不上那一条字段会被整批拒掉。除此以外的栏位只改你传进来的那几栏，没传的保持原样；想把某一栏清空就给一个空字符串。一条里除了两个 ID 什么都没给的会被拒 —— 那是一次空操作，不会改到任何东西。同一个功能内 isTitle=true 至多一条（名称字段每个功能恰好一个），跨功能互不影响。条数超上限时整批拒掉并说明原因，请分批改，不要重跑整条命令",
            required = true)
    @JsonDeserialize(using = BusinessFieldUpdateListDeserializer.class)
    private List<BusinessFieldUpdateParam> fields = new ArrayList<>();

}
