/*
 * Builds the texts sent to the model, without keeping any state. renderPlanInput assembles a
 * planning turn's input line by line from fixed templates. renderSystemPrompt puts an optional
 * persona in front of the role text. renderAdoptMessage formats one adopted suggestion as context
 * for acting on it. The %s and %d placeholders are filled with String.format.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import cn.hutool.core.util.StrUtil;

/**
 * 副驾规划/采纳两类入参与系统提示词的纯拼装（无状态）。
 */
public final class AssistantPrompt {

    private AssistantPrompt() {
    }

    /**
     * 拼装一轮规划的输入文本：意图、今天的日期、条数上限、交件要求、推荐问题要求，以及可选的文本兜底说明。
     *
     * @param instruction        这一轮的意图；空则走内置兜底意图
     * @param planDate           注入给模型当今天的日期
     * @param maxItems           条数上限，写进输入文本
     * @param maxQuestions       推荐问题的句数，写进输入文本
     * @param allowTextFallback  是否追加“用不上提交工具时以 JSON 数组作为正文”的说明
     */
    public static String renderPlanInput(String instruction, String planDate, int maxItems, int maxQuestions,
                                         boolean allowTextFallback) {
        StringBuilder sb = new StringBuilder();
        // A blank instruction falls back to the built-in intent; any other instruction is trimmed.
        sb.append(StrUtil.isBlank(instruction) ? "请检查我关心的事项，给出今天需要我决策的建议。" : instruction.trim())
                .append('\n');
        // planDate is inserted unchanged; a null value prints as "null" through String.format.
        sb.append(String.format(TODAY_LINE, planDate)).append('\n');
        sb.append(String.format(LIMIT_LINE, maxItems)).append('\n');
        sb.append(DELIVER_LINE).append('\n');
        // The question line carries no trailing newline, and the fallback line is preceded by one,
        // so the result never ends with a newline.
        sb.append(String.format(QUESTION_LINE, maxQuestions));
        if (allowTextFallback) {
            sb.append('\n').append(FALLBACK_LINE);
        }
        return sb.toString();
    }

    /**
     * 系统提示词：有人格提示词时放在前面，再接副驾的角色说明；否则只用角色说明。
     */
    public static String renderSystemPrompt(String personaPrompt) {
        if (StrUtil.isBlank(personaPrompt)) {
            return ROLE_LINE;
        }
        // The persona is trimmed and separated from the role text by a blank line.
        return personaPrompt.trim() + "\n\n" + ROLE_LINE;
    }

    /**
     * 手动采纳时发给模型的消息：把那条建议本身（含依据、原建议动作与用户调整的参数）作为上下文递给模型，让它按建议行动。
     */
    public static String renderAdoptMessage(String title, String detail, String evidence, String suggestedAction,
                                            String params) {
        StringBuilder sb = new StringBuilder(ADOPT_HEAD).append('\n');
        // The item line is always written; a blank title becomes a placeholder.
        sb.append("事项：").append(StrUtil.blankToDefault(title, "（无标题）")).append('\n');
        // Optional fields are left out entirely when blank, so the model never sees an empty
        // label.
        if (StrUtil.isNotBlank(detail)) {
            sb.append("说明：").append(detail.trim()).append('\n');
        }
        if (StrUtil.isNotBlank(evidence)) {
            sb.append("依据：").append(evidence.trim()).append('\n');
        }
        if (StrUtil.isNotBlank(suggestedAction)) {
            sb.append("原建议动作：").append(suggestedAction.trim()).append('\n');
        }
        if (StrUtil.isNotBlank(params)) {
            // The user's parameters come last and are labelled as overriding the original action.
            sb.append("我的调整（以此为准）：").append(params.trim()).append('\n');
        }
        // This closing instruction is always appended, whichever fields are present.
        sb.append("请先确认你打算怎么做，涉及写操作时按既有流程让我确认，不要直接改数据。");
        return sb.toString();
    }

    private static final String TODAY_LINE = "今天的日期：%s。所有结论都以「今天需要你决策的事」为口径。";

    private static final String LIMIT_LINE = "本轮最多提交 %d 条；确实没有需要提醒的事，就提交空数组，不要为了凑数编造。";

    private static final String DELIVER_LINE = "查完就把建议用 submit_plan_items 一次提交一批（想到一条也可以直接用"
            + " submit_plan_item 交），字段与取值按这两个工具的参数说明填；提交成功后的正文只需要一句结论，"
            + "不要把提交过的条目再复述一遍。";

    private static final String QUESTION_LINE = "再用 submit_suggested_questions 提交 %d 句用户接下来大概会追问的问题："
            + "它们会显示在对话输入框上方，点一下就原样填进去，所以每句都要是能直接问出口的完整问句（不是「库存偏低」"
            + "那种结论短语），并且要接得住本轮真正查到的东西。";

    /**
     * The keys, the urgency values and the 0-100 range here match the checks in
     * AssistantPlanOutputParser, so a text reply that follows them survives parsing.
     */
    private static final String FALLBACK_LINE =
            "如果这一轮确实用不上提交工具，才把建议写成一个 JSON 数组作为正文（除数组外不要写别的），"
                    + "每项的键为 title / detail / urgency / evidence / dataSource / confidence / suggestedAction；"
                    + "urgency 取 urgent / important / notice 之一，confidence 取 0-100。";

    private static final String ROLE_LINE =
            "你是用户自己的 AI 副驾，负责主动发现问题并给出可决策的建议，而不是等待提问。你说的每一句都会被拿去和真实数据核对，所以不确定的事要标低置信度而不是含糊带过。";

    private static final String ADOPT_HEAD = "我在副驾的今日规划里采纳了这条建议，请按它行动：";
}
