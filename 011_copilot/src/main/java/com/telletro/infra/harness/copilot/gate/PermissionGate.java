/*
 * Gate at order 100 that checks a tool's declared permissions through the injected
 * ToolPermissionResolver and returns Allow or Deny. The required list comes from the invocation's
 * ToolDefinition; a null definition counts as requiring nothing, so the resolver is consulted only
 * when permissions exist. A resolver exception is logged and turned into a Deny rather than
 * propagated.
 */
package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.gate.GateDecision;
import com.telletro.infra.harness.toolkit.gate.ToolGate;
import com.telletro.infra.harness.toolkit.gate.ToolInvocation;
import com.telletro.infra.harness.toolkit.gate.ToolPermissionResolver;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 权限门控：必需权限非空时，委托 {@link ToolPermissionResolver} 判定是否放行。
 *
 * <p>必需权限为空恒放行（不触达 resolver）。不满足或判定异常 → {@link GateDecision.Deny}，
 * 原因固定含 "无权限"。</p>
 *
 * <p>总开关 {@code copilot.tool.gate.permission.enabled}（默认 true；关闭后本门不注册）。</p>
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "copilot.tool.gate.permission.enabled", havingValue = "true", matchIfMissing = true)
public class PermissionGate implements ToolGate {

    private final ToolPermissionResolver resolver;

    public PermissionGate(ToolPermissionResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public int order() {
        return 100;
    }

    @Override
    public GateDecision evaluate(ToolInvocation inv) {
        ToolDefinition definition = inv.definition();
        List<String> required = definition != null ? definition.getPermissions() : List.of();
        if (required.isEmpty()) {
            return GateDecision.allow(); // 必需权限为空恒放行
        }
        boolean granted;
        try {
            granted = resolver.isGranted(inv.context(), inv.toolName(), required);
        } catch (Exception e) {
            log.warn("权限判定异常，本次按拒绝: tool={}, permissions={}", inv.toolName(), required, e);
            return GateDecision.deny("无权限执行 " + inv.toolName() + "：权限校验失败");
        }
        if (granted) {
            return GateDecision.allow();
        }
        // The reason lists every required code, not only the missing ones, joined with 、; e.g.
        // required [read, write] for tool t gives 无权限执行 t：缺少 read、write.
        return GateDecision.deny("无权限执行 " + inv.toolName() + "：缺少 " + String.join("、", required));
    }
}
