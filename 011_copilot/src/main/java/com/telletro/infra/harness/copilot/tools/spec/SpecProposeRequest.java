/*
 * Carries the arguments for proposing a new spec item as one flat bean, with Lombok @Data
 * generating accessors and @ToolParam texts telling the caller what each field means. Fields
 * marked required=false may be left null for defaults, while the rest, including evidence, form
 * the mandatory core.
 */
package com.telletro.infra.harness.copilot.tools.spec;

import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.Data;

/**
 * 规范提案的入参平包。
 *
 * <p>{@code evidence} 必填；选填字段标注 {@code required=false}。</p>
 */
@Data
public class SpecProposeRequest {

    @ToolParam("业务域编码（必须是本组织已存在的规范分类，小写，如 finance）")
    private String domain;

    @ToolParam("条目类型: TERM/OBJECT/FIELD/FLOW/METRIC/CONSTRAINT/ACCEPTANCE")
    private String itemType;

    @ToolParam("规范标题（≤200 字，地图与索引里呈现的那一句）")
    private String title;

    @ToolParam("规范陈述：一句能独立读懂、可执行的口径本体（幂等就算在它上面）")
    private String statement;

    @ToolParam("依据（必填，回引本轮事实来源，如用户原话片段）——这是挡住把幻觉写成组织口径的唯一凭据")
    private String evidence;

    @ToolParam(value = "强度: HARD/SOFT（可选，默认 SOFT；「违反即答案错」才是 HARD）", required = false)
    private String strength;

    @ToolParam(value = "生效范围（可选）: ORG / DOMAIN / TASK，不给按域默认", required = false)
    private String scope;

    @ToolParam(value = "适用对象（可选，逗号分隔的工具分组名 / 页面路径 / 实体名，≤500 字）", required = false)
    private String appliesTo;

    /**
     * Boxed so an omitted priority stays null, which the description says counts as 0.
     */
    @ToolParam(value = "优先级（可选，同域冲突仲裁，数值大者优先；不给为 0）", required = false)
    private Integer priority;

    /**
     * Also boxed, so null keeps an unstated confidence apart from an explicit 0 on the 0-100
     * scale.
     */
    @ToolParam(value = "置信度 0-100（可选，你对该口径的把握程度）", required = false)
    private Integer confidence;

    @ToolParam(value = "按 itemType 的轻量结构化 payload（可选，必须是合法 JSON；留空可以，写进去就得能解析）", required = false)
    private String payload;

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;
}
