/*
 * Holds one LLM tool call's batch of advice items plus a purpose line; Lombok @Data supplies the
 * accessors.
 */
package com.telletro.infra.harness.copilot.tools.assistant;

import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.List;

import lombok.Data;

/**
 * 建议提交的入参载体 —— 专门给 LLM 看、配 {@link ToolParam} 描述，教会模型"这些字段填什么内容、什么时候不该填"。
 */
@Data
public class CopilotPlanSubmitRequest {

    /**
     * Required; its description caps it at 40 characters.
     */
    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
            + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;

    /**
     * An empty list is a valid conclusion, not a failure.
     */
    @ToolParam(value = "本轮要提交的建议条目（一次给完一批；确实没有需要提醒的事就传空数组 []，那是个合法结论而不是失败）",
            required = true)
    private List<CopilotPlanItemParam> items;
}
