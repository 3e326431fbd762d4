package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.toolkit.gate.GateDecision;
import com.telletro.infra.harness.toolkit.gate.ToolInvocation;

/**
 * 工具业务规则判定，由 {@link RuleEngineGate}（门控链 order=200）按序评估。
 *
 * <p>契约：返回 {@link GateDecision.Deny} 即时拒绝（终止后续规则）；
 * Allow 放行；Mutate 产出改参后的入参供后续规则继续评估。</p>
 */
public interface ToolRule {

    /**
     * 规则在 {@link RuleEngineGate} 内的排序位，数值小者先评估。
     */
    int order();

    /**
     * 评估本规则。
     */
    GateDecision evaluate(ToolInvocation invocation);
}
