/*
 * Request for creating several functions at once: a required purpose plus a list of function
 * parameters, each of which may carry its own fields.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 默认的「一个目的 + 一批功能」壳。
 */
@Data
public class BusinessFunctionBatchRequest {

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
            required = true)
    private String purpose;

    /**
     * Has no custom deserializer, so Jackson binds the list directly; it starts empty if the key
     * is absent.
     */
    @ToolParam(value = "要新建的功能清单。每一条都是一个新功能，groupId 与 functionName 逐条必填，清单里没有任何一条带功能 ID（批量只做新建）；每条可以带上自己的 fields。条数超上限时本工具会整批拒掉并说明原因，那种情况请分批建，不要重跑整条命令",
            required = true)
    private List<BusinessFunctionParam> functions = new ArrayList<>();

}
