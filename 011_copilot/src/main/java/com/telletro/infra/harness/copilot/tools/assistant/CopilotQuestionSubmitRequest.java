/*
 * Holds one LLM tool call's batch of suggested questions plus a user-facing purpose line, shaped
 * like the advice request.
 */
package com.telletro.infra.harness.copilot.tools.assistant;

import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.List;

import lombok.Data;

/**
 * 推荐问题提交的入参载体 —— 专门给 LLM 看、配 {@link ToolParam} 描述。
 */
@Data
public class CopilotQuestionSubmitRequest {

    /**
     * Required; its description limits it to 40 characters.
     */
    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
            + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;

    /**
     * An empty list is allowed, but the description then asks the reply text to say what was
     * checked.
     */
    @ToolParam(value = "本轮要提交的推荐问题（一次给完一批，只留用户最可能开口问的那几句；确实没什么可问的就传空数组 []，并在正文里说明今天查了什么）",
            required = true)
    private List<CopilotQuestionItemParam> questions;
}
