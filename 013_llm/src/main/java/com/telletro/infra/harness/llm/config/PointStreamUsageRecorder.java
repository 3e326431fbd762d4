/*
 * Records point consumption for one streamed chat response by passing its summed token counts to
 * IPointService, and is registered only when telletro.point.enabled is true.
 */
package com.telletro.infra.harness.llm.config;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.llm.proxy.StreamUsageInfo;
import com.telletro.infra.harness.llm.proxy.StreamUsageRecorder;
import com.telletro.infra.harness.point.service.IPointService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 流式对话 Token Usage 记录器
 * <p>
 * 按流式响应汇总的 Token 用量记录积分消费。
 * </p>
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class PointStreamUsageRecorder implements StreamUsageRecorder {

    @Autowired
    private IPointService pointService;

    @Override
    public void record(StreamUsageInfo usage, String modelAlias, String providerCode,
                       String apiKeyId, String userId, Long orgId) {
        // The model name reported by the stream wins and a blank one falls back to the alias, e.g.
        // model "" with alias "chat-a" records "chat-a"; usage must not be null, since getModel is
        // called on it directly.
        String modelNameStr = StrUtil.isNotBlank(usage.getModel()) ? usage.getModel() : modelAlias;
        pointService.recordTokenUsage(
                apiKeyId,
                userId,
                modelAlias,
                modelNameStr,
                providerCode,
                usage.getId(),
                usage.getPromptTokens(),
                usage.getCompletionTokens(),
                usage.getTotalTokens(),
                true,
                orgId);

        // Logged only after recordTokenUsage returns; an exception from it propagates to the
        // caller and skips this line.
        log.info("流式积分消费已记录: model={}, prompt={}, completion={}, total={}",
                modelNameStr,
                usage.getPromptTokens(),
                usage.getCompletionTokens(),
                usage.getTotalTokens());
    }
}
