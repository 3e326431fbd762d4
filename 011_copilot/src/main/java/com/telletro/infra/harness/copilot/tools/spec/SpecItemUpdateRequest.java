/*
 * Carries the arguments of a call that corrects an existing spec item as one flat bean, with
 * Lombok @Data generating its accessors and each @ToolParam text describing the field to the
 * caller. Only specCode and purpose are mandatory; a field left null means the stored value is
 * kept.
 */
package com.telletro.infra.harness.copilot.tools.spec;

import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.Data;

/**
 * 规范条目更新的参数平包。
 *
 * <p>除 specCode / purpose 外其余字段均可省略（保持原值）。</p>
 */
@Data
public class SpecItemUpdateRequest {

    /**
     * This field selects which item gets changed, so it carries no required=false.
     */
    @ToolParam("要更正的规范业务码（形如 spec_xxxxxxx；仅候选 / 草稿可改，已发布会被拒）")
    private String specCode;

    @ToolParam(value = "业务域编码（可选，不给保持原域；换了域会按新域校验名额）", required = false)
    private String domain;

    @ToolParam(value = "条目类型（可选，不给保持原类型）: TERM/OBJECT/FIELD/FLOW/METRIC/CONSTRAINT/ACCEPTANCE", required = false)
    private String itemType;

    @ToolParam(value = "规范标题（可选，不给保持原标题；≤200 字）", required = false)
    private String title;

    @ToolParam(value = "规范陈述（可选，不给保持原陈述；改了陈述等于改口径，会重算幂等指纹并查重）", required = false)
    private String statement;

    @ToolParam(value = "强度（可选，不给保持原值）: HARD/SOFT", required = false)
    private String strength;

    @ToolParam(value = "生效范围（可选，不给保持原值）: ORG / DOMAIN / TASK", required = false)
    private String scope;

    @ToolParam(value = "适用对象（可选，不给保持原值；逗号分隔，≤500 字）", required = false)
    private String appliesTo;

    /**
     * Boxed Integer so null can mean "keep the current priority", which a primitive int defaulting
     * to 0 could not express.
     */
    @ToolParam(value = "优先级（可选，不给保持原值）", required = false)
    private Integer priority;

    @ToolParam(value = "结构化 payload（可选，不给保持原值；要给就得是合法 JSON）", required = false)
    private String payload;

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;
}
