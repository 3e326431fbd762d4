/*
 * Runs every ToolRule bean in ascending order() as one gate at order 200, passing argument
 * rewrites from one rule to the next. Each rule gets a fresh ToolInvocation with the current
 * effective args; name, definition, call id and context stay those of the original invocation. The
 * first Deny, or the first rule that throws, ends evaluation with a Deny. If no rule denies, the
 * result is Mutate with the last rewritten args when any rule mutated, otherwise Allow.
 */
package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.toolkit.gate.GateDecision;
import com.telletro.infra.harness.toolkit.gate.ToolGate;
import com.telletro.infra.harness.toolkit.gate.ToolInvocation;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 规则引擎门控：按序遍历 {@link ToolRule}，产 {@link GateDecision.Deny} 立即终止（即时拒绝）。
 *
 * <p>{@code order=200}——权限门放行后再看业务规则。
 * 对 {@link GateDecision.Mutate} 产出的入参传给下一条规则评估，
 * 全部放行时回落 {@code Allow}、有过 {@code Mutate} 则产 Mutate（最终有效 args）。</p>
 *
 * <p>总开关 {@code copilot.tool.gate.rule.enabled}（默认 true；关闭后本门不注册）。空规则集恒放行。</p>
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "copilot.tool.gate.rule.enabled", havingValue = "true", matchIfMissing = true)
public class RuleEngineGate implements ToolGate {

    private final List<ToolRule> rules;

    /**
     * Rules are optional: with no ToolRule beans the list is null and becomes empty. Sorting
     * happens once here, and evaluate relies on the stored order.
     */
    public RuleEngineGate(@Autowired(required = false) List<ToolRule> rules) {
        this.rules = (rules == null ? List.<ToolRule>of() : rules).stream()
                .sorted(Comparator.comparingInt(ToolRule::order))
                .toList();
    }

    @Override
    public int order() {
        return 200;
    }

    @Override
    public GateDecision evaluate(ToolInvocation inv) {
        if (rules.isEmpty()) {
            return GateDecision.allow();
        }
        Map<String, Object> effective = inv.args();
        boolean mutated = false;
        for (ToolRule rule : rules) {
            GateDecision decision;
            try {
                // 后续规则经 effective 看到最新改参态
                decision = rule.evaluate(new ToolInvocation(
                        inv.toolName(), inv.definition(), effective, inv.toolCallId(), inv.context()));
            } catch (Exception e) {
                // 单条规则判定异常：本次按拒绝处理，终止后续规则
                log.warn("工具规则判定异常，本次按拒绝: rule={}, tool={}",
                        rule.getClass().getSimpleName(), inv.toolName(), e);
                return GateDecision.deny("工具 " + inv.toolName() + " 规则校验失败");
            }
            if (decision instanceof GateDecision.Deny deny) {
                // 即时拒绝：立即终止后续规则
                return GateDecision.deny(deny.reason());
            } else if (decision instanceof GateDecision.Mutate mutate && mutate.newArgs() != null) {
                // 改参：有效 args 向后传递
                effective = mutate.newArgs();
                // A Mutate with null newArgs is ignored and does not set this flag, so rules
                // [Mutate({x=1}), Allow] end as Mutate({x=1}) while [Mutate(null)] ends as Allow.
                mutated = true;
            }
        }
        return mutated ? GateDecision.mutate(effective) : GateDecision.allow();
    }
}
