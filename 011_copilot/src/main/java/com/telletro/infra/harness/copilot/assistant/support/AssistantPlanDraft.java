package com.telletro.infra.harness.copilot.assistant.support;

/**
 * 规划条目草稿：从 LLM 产出解析出的一条规划候选。
 *
 * @param title           标题
 * @param detail          详述，可空
 * @param urgency         紧急程度
 * @param evidence        佐证
 * @param dataSource      取数来源
 * @param confidence      置信度
 * @param suggestedAction 建议动作，可空
 */
public record AssistantPlanDraft(
        String title,
        String detail,
        String urgency,
        String evidence,
        String dataSource,
        Integer confidence,
        String suggestedAction
) {
}
