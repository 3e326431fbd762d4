/*
 * Holds one structured item for a write tool, bound from JSON. Lombok @Data generates the
 * accessors, and each @ToolParam text is the field contract shown to the model.
 */
package com.telletro.infra.harness.copilot.tools.assistant;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

/**
 * 写入工具的单条结构化参数对象，各字段含义见其 {@link ToolParam} 说明。
 */
@Data
public class CopilotPlanItemParam {

    @ToolParam(value = "一句话结论，20 字左右，说清要决策的事（判重按它算，同一件事换个说法就是新条目）")
    private String title;

    @ToolParam(value = "展开说明：影响量化到具体数字（缺了它卡片只剩一句结论，用户无法判断值不值得点）", required = false)
    private String detail;

    @ToolParam(value = "紧急度，必须是 urgent / important / notice 之一，其它值本条会被直接丢弃（不做默认猜测）",
            enumValues = {"urgent", "important", "notice"})
    private String urgency;

    @ToolParam(value = "依据：你查到了什么数据支撑这个结论（用户会按这句决定要不要信你）", required = false)
    private String evidence;

    @JsonAlias("data_source")
    @ToolParam(value = "数据源：查了哪些系统或接口", required = false)
    private String dataSource;

    /**
     * Boxed Integer, so an omitted confidence stays null instead of becoming 0.
     */
    @ToolParam(value = "置信度 0-100 的整数（可选）：越界本条会被直接丢弃，不夹紧；不确定的事就标低，别留空糊过去",
            required = false)
    private Integer confidence;

    /**
     * Typed as Object, so either a JSON object or a JSON string binds without a fixed schema.
     */
    @JsonAlias("suggested_action")
    @ToolParam(value = "建议动作（可选），一个对象，形如 {\"label\":\"下单 800 件\",\"kind\":\"purchase\",\"payload\":{}}；写成 JSON 字符串同样收。内部字段不作校验，它只是给人的动作建议，不是已经执行的命令", required = false)
    private Object suggestedAction;
}
