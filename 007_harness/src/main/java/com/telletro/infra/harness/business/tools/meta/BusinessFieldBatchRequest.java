/*
 * Holds the arguments for a batch field-creation call: a user-facing purpose, one target function
 * and the list of new fields, which is read by a custom deserializer.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 批量新建字段的入参：调用目的、要加字段的功能 ID、字段清单（由 BusinessFieldListDeserializer 反序列化）。
 */
@Data
public class BusinessFieldBatchRequest {

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;

    @ToolParam("要加字段的那个功能 ID（来自 business_function_list）。整批字段都加到它下面：一批字段是给同一个功能加栏，不是给几个功能散着加")
    private String functionId;

    /**
     * The list starts empty, so a request without this key leaves an empty list rather than null.
     */
    @ToolParam(value = "要新建的字段清单。每一条都是一个新字段，fieldCode / fieldName / fieldType 逐条必填（服务端不会替谁猜一个编码或类型）；清单里没有任何一条带字段 ID（批量只做新建）。isTitle 最多给一条：名称字段每个功能恰好一个，一批里给两条等于让后一条悄悄顶掉前一条。条数超上限时本工具会整批拒掉并说明原因，那种情况请分批加，不要重跑整条命令",
            required = true)
    @JsonDeserialize(using = BusinessFieldListDeserializer.class)
    private List<BusinessFieldParam> fields = new ArrayList<>();
}
