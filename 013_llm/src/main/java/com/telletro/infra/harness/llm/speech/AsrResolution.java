/*
 * Carries the outcome of AsrModelResolver.resolve: a ready result includes the spec and alias, a
 * not-ready result includes a readable reason.
 */
package com.telletro.infra.harness.llm.speech;

/**
 * 语音输入（ASR）模型解析结果。
 *
 * @param enabled         语音输入功能开关（系统设置里的 enabled）
 * @param selectedModelId 系统设置中选中的模型 ID（可能为空）
 * @param modelAlias      实际生效模型的别名（未就绪时为 null）
 * @param ready           是否就绪可用（功能已启用且模型完整）
 * @param reason          未就绪时的用户可读原因（就绪时为空串）
 * @param spec            就绪时生效的模型规格；未就绪时为 null
 */
public record AsrResolution(boolean enabled,
                             String selectedModelId,
                             String modelAlias,
                             boolean ready,
                             String reason,
                             AsrModelSpec spec) {

    /** 构造「未就绪」结果（spec 为空）。 */
    static AsrResolution notReady(boolean enabled, String selectedModelId, String reason) {
        // Not-ready results always have ready=false and null alias and spec.
        return new AsrResolution(enabled, selectedModelId, null, false, reason, null);
    }
}
