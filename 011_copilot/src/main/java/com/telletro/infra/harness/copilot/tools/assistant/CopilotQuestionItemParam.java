/*
 * One suggested follow-up question with an optional reason, filled in by the LLM.
 */
package com.telletro.infra.harness.copilot.tools.assistant;

import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.Data;

/**
 * 单条推荐问题的 LLM 入参 —— 专门给 LLM 看、配 {@link ToolParam} 描述。
 */
@Data
public class CopilotQuestionItemParam {

    /**
     * Duplicate checks use this exact text, so rewording it makes a new question.
     */
    @ToolParam(value = "用户接下来最可能想问的那一句，必须是能直接问出口的完整问句（会以按钮形式显示在输入框上方，点一下就原样填进去），"
            + "不超过 256 字；判重按这一句的正文算，同一句换个说法就是新问题")
    private String question;

    /**
     * Optional; its description says text beyond 512 characters is truncated.
     */
    @ToolParam(value = "为什么此刻该问这句（可选，悬浮在按钮上显示，超长按 512 字截断）：结合本轮查到的数据说，"
            + "不要写「供参考」这类空话",
            required = false)
    private String reason;
}
