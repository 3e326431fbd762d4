/*
 * Binds a tool call's JSON arguments into one business function definition plus the fields it
 * collects. The @ToolParam texts are what the model reads, @JsonAlias lets snake_case keys fill
 * the same camelCase properties, and Lombok @Data supplies the accessors, equals and hashCode.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 业务功能的工具传参 —— 一个功能及其下要采集的字段。
 */
@Data
public class BusinessFunctionParam {

    @ToolParam(value = "所属分组 ID（来自 business_group_tree）。必填：功能必须挂在一个启用中的分组下，分组本身已停用时会报出来")
    @JsonAlias("group_id")
    private String groupId;

    @ToolParam(value = "功能名称（50 字以内，如「客户报障登记」）")
    @JsonAlias("function_name")
    private String functionName;

    @ToolParam(value = "功能编码：小写字母开头、由小写字母/数字/下划线组成（留空则由服务端按名称生成）。它不参与数据归属，改了不会动到存量记录", required = false)
    @JsonAlias("function_code")
    private String functionCode;

    /**
     * No alias is needed because this single-word key is the same in both casings; enumValues
     * limits what the model is offered, but the property itself is a plain String.
     */
    @ToolParam(value = "功能类型：STRUCTURED（结构化，靠下面那些字段采集）/ CONTENT（非结构化，以附件或正文为主）；不给就是 STRUCTURED（与页面新建时一致）。<b>建后不可改</b> —— 改类型不会搬存量记录，那批记录在新形态下读不出来；要换形态只能新建一个功能", required = false, enumValues = {"STRUCTURED", "CONTENT"})
    private String kind;

    @ToolParam(value = "载体，只有 kind=CONTENT 时必填：ATTACHMENT（只收文件）/ INLINE（只有正文）/ BOTH（两者都可以）。结构化功能给了它会被拒", required = false, enumValues = {"ATTACHMENT", "INLINE", "BOTH"})
    @JsonAlias("content_mode")
    private String contentMode;

    @ToolParam(value = "功能说明：给人看的「这个功能是干什么用的」（500 字以内）", required = false)
    private String description;

    @ToolParam(value = "图标类名，形如 fa-solid fa-clipboard-list（可空）", required = false)
    private String icon;

    @ToolParam(value = "给模型看的一句话能力说明（可空，200 字以内）：它跟给人看的 description 不是同一句 —— 这一句只写「这个功能能取到或写入什么数据」，不写使用场景与背景", required = false)
    @JsonAlias("agent_desc")
    private String agentDesc;

    /**
     * Boxed Integer so an omitted value stays null, separate from an explicit 0; the description
     * treats both as no limit.
     */
    @ToolParam(value = "这个功能最多能存多少条记录（0 或不填 = 不限制）", required = false)
    @JsonAlias("record_limit")
    private Integer recordLimit;

    @ToolParam(value = "功能区的展示序（数字小的在前；可空）", required = false)
    @JsonAlias("sort_order")
    private Integer sortOrder;

    /**
     * Entries are read through BusinessFieldListDeserializer instead of default list binding; when
     * the key is absent, the initializer leaves an empty list rather than null.
     */
    @ToolParam(value = "这个功能要采集的字段（可选，但强烈建议一次给全：没有字段的功能发不出去，结构化功能没有字段就等于一张空白表单）。多条时请把恰好一条的 isTitle 给 true —— 它是名称字段", required = false)
    @JsonDeserialize(using = BusinessFieldListDeserializer.class)
    private List<BusinessFieldParam> fields = new ArrayList<>();

}
