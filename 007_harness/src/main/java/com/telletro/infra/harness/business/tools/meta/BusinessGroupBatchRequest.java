/*
 * Carries a batch of new groups to create in one call, each described by a BusinessGroupParam
 * entry.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 批量新建分组的入参：要新建的分组清单。
 */
@Data
public class BusinessGroupBatchRequest {

    /**
     * Required, and separate from the per-group entries below.
     */
    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
            + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;

    /**
     * Starts as an empty list, so an omitted groups value leaves an empty list rather than null.
     */
    @ToolParam(value = "要新建的分组清单。每一条都是一个新分组，都只需要说「叫什么、装什么、挂在哪个父分组下」；"
            + "groupName 逐条必填，清单里没有任何一条带分组 ID（批量只做新建）。"
            + "条数超上限时本工具会整批拒掉并说明原因，那种情况请分批建，不要重跑整条命令", required = true)
    private List<BusinessGroupParam> groups = new ArrayList<>();
}
