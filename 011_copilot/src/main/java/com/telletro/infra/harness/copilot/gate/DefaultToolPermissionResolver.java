/*
 * Decides whether a request holds every permission a tool requires, reading the granted codes from
 * the grantedPermissions attribute of a CopilotToolContext. A null or empty requirement list is
 * granted at once. Otherwise a non-Copilot context, a missing or non-collection attribute, or an
 * empty collection is refused, and in the remaining case each required code must be contained in
 * the granted collection.
 */
package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.gate.ToolPermissionResolver;

import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 默认权限判定：上下文声明的已授权权限集须覆盖工具必需权限集合。
 *
 * <p>约定：{@code CopilotToolContext} 的 attribute {@code grantedPermissions}
 * 存放本次请求已授权权限码集合（{@code Set<String>} 或 {@code Collection<String>}）。
 * 必需权限为空恒放行；上下文缺失/非 Copilot 上下文 → 拒绝（安全默认，最小权限；
 * 真需要放行的总开关由 {@code copilot.tool.gate.permission.enabled=false} 关掉或自定义
 * {@link ToolPermissionResolver} Bean 接管）。</p>
 */
@Slf4j
public class DefaultToolPermissionResolver implements ToolPermissionResolver {

    @Override
    public boolean isGranted(Object context, String toolName, List<String> required) {
        if (required == null || required.isEmpty()) {
            return true; // 必需权限为空恒放行
        }
        if (!(context instanceof CopilotToolContext ctx)) {
            // 非 Copilot 上下文：最小权限原则拒绝
            log.debug("上下文非 CopilotToolContext，按最小权限拒绝: tool={}, required={}", toolName, required);
            return false;
        }
        Object granted = ctx.getAttribute("grantedPermissions");
        if (!(granted instanceof Collection<?> grantedSet) || grantedSet.isEmpty()) {
            log.debug("上下文未携带授权集，按最小权限拒绝: tool={}, required={}", toolName, required);
            return false;
        }
        // Every required code must be present: required [a, b] with granted {a} fails on b.
        for (String permission : required) {
            if (!grantedSet.contains(permission)) {
                return false;
            }
        }
        return true;
    }
}
