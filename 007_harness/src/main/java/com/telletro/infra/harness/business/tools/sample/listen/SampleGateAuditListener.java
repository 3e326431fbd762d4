/*
 * Audit hook that runs after each tool execution. It logs the tool name, final status and elapsed
 * milliseconds, but only for tools whose definition carries the demo category; every other outcome
 * passes through silently.
 */
package com.telletro.infra.harness.business.tools.sample.listen;

import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.gate.ToolExecutionListener;
import com.telletro.infra.harness.toolkit.gate.ToolExecutionOutcome;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Gate 演示：工具执行后置审计监听器。
 *
 * <p>仅对分类为 {@code biz_gate_demo} 的工具输出审计日志。
 */
@Slf4j
@Component
public class SampleGateAuditListener implements ToolExecutionListener {

    private static final String DEMO_CATEGORY = "biz_gate_demo";

    @Override
    public void afterExecution(ToolExecutionOutcome outcome) {
        ToolDefinition definition = outcome.definition();
        // Calling equals on the constant keeps a null category from throwing, and outcomes with no
        // definition at all are skipped too.
        if (definition == null || !DEMO_CATEGORY.equals(definition.getCategory())) {
            return;
        }
        log.info("[Gate演示·审计] tool={} 收口状态={} 耗时={}ms",
                outcome.toolName(), outcome.status(), outcome.elapsedMillis());
    }

}
