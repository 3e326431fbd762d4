/*
 * Carries the arguments for changing one existing business function: the function ID picks the
 * target, and every other field is optional, so an absent value means leave it unchanged. Only
 * purpose is marked required.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.Data;

/**
 * 修改已有功能的入参。除功能 ID 外，字段不给就保持原样。
 */
@Data
public class BusinessFunctionUpdateRequest {

    /**
     * Marked required but not used to locate the target; functionId does that.
     */
    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
            + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;

    @ToolParam("功能 ID（来自 business_function_list）")
    private String functionId;

    @ToolParam(value = "新的功能名称（50 字以内）；不给就保持原样", required = false)
    private String functionName;

    @ToolParam(value = "新的功能编码（小写下划线形式）；不给就保持原样。没有一列数据引用功能码，改了不影响存量记录", required = false)
    private String functionCode;

    @ToolParam(value = "换到另一个分组（分组 ID，来自 business_group_tree；必须是启用中的分组）。"
            + "不给就保持原样；换成分组时服务端会把存量记录上那个冗余的分组列一起带上", required = false)
    private String groupId;

    @ToolParam(value = "载体，只对非结构化（CONTENT）功能有意义：ATTACHMENT / INLINE / BOTH。"
            + "不给就保持原样", required = false, enumValues = {"ATTACHMENT", "INLINE", "BOTH"})
    private String contentMode;

    /**
     * Per this parameter's own text, null and an empty string differ here: absent keeps the stored
     * description, "" clears it. Code that maps this request must not turn blank into null.
     */
    @ToolParam(value = "功能说明（给人看，500 字以内）。<b>不给 = 保持原样，给空字符串 = 清空这一栏</b>", required = false)
    private String description;

    @ToolParam(value = "图标类名，形如 fa-solid fa-clipboard-list；不给就保持原样", required = false)
    private String icon;

    @ToolParam(value = "给模型看的一句话能力说明（200 字以内，可空）", required = false)
    private String agentDesc;

    /**
     * Integer rather than int, so an absent value (null) stays distinct from 0. Here 0 means no
     * limit, while null means keep the current limit.
     */
    @ToolParam(value = "记录数上限（0 = 不限制）；不给就保持原样", required = false)
    private Integer recordLimit;

    @ToolParam(value = "功能区的展示序；不给就保持原样", required = false)
    private Integer sortOrder;
}
