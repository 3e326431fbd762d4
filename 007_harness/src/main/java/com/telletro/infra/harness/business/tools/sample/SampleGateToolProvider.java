/*
 * Three demo tools in the biz_gate_demo category that only echo or report what they receive, so
 * the effect of the gate chain is visible in their output. The category string is the one
 * GateDemoLimitRule checks, so every tool here falls under its limit clamping. gate_demo_secret
 * carries a permission string for the permission check. The methods perform no checks of their own
 * and leave any rejection or rewriting to the gate chain described above.
 */
package com.telletro.infra.harness.business.tools.sample;

import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.extern.slf4j.Slf4j;

/**
 * Gate（工具准入）演示工具组。
 *
 * <p>这些工具用于演示 harness 在工具执行前后的准入链：</p>
 * <ul>
 *   <li>① PermissionGate：{@link CopilotTool#permissions()} 不符合时直接拒绝；</li>
 *   <li>② GateDemoLimitRule（order=100）：钳制 limit 参数后返回 mutate；</li>
 *   <li>③ 执行后审计通知。</li>
 * </ul>
 * 三种工具行为对比：
 * <ol>
 *   <li>{@link #gate_demo_public} —— 无权限声明，直接放行；</li>
 *   <li>{@link #gate_demo_secret} —— 需要 {@code biz:demo:secret}，无授权时走拒绝路径；</li>
 *   <li>{@link #gate_demo_report} —— limit 参数超过 5 时会被 GateDemoLimitRule 钳制到 5。</li>
 * </ol>
 */
@Slf4j
@CopilotToolProvider(
    domain = "copilot",
    category = "biz_gate_demo",
    categoryLabel = "Gate 演示域",
    categoryDesc = "演示工具准入链：权限声明与拒绝 / 规则改写 limit / 执行后审计通知。"
        + "适用：用户要求演示工具的权限门控与参数改写机制时"
)
public class SampleGateToolProvider {

    /**
     * 公开演示工具：未声明任何权限的工具，被 PermissionGate 直接放行。
     * 作为"无门控时的默认行为"对比用。
     */
    @CopilotTool(
        displayName = "Gate演示·公开工具",
        description = "Gate 演示：不声明任何权限的工具，任何调用都被放行。用于对比权限拒绝。"
    )
    public ToolCallResult gate_demo_public(
            @ToolParam(value = "关键字（仅回显）", example = "hello") String keyword) {
        // The keyword is concatenated as received, so a missing keyword shows as "null".
        return ToolCallResult.success(
            "[Gate演示·公开] 放行成功，keyword=" + keyword + "（未声明权限 → PermissionGate 直接 allow）");
    }

    /**
     * 受限演示工具：声明了 {@code biz:demo:secret} 权限。
     * 无授权时调用会被拒绝并返回无权限提示。
     */
    @CopilotTool(
        displayName = "Gate演示·受限工具",
        description = "Gate 演示：声明了敏感权限的工具。当前无授权时调用会被拒绝并返回无权限提示，用于演示权限门控拒绝路径。",
        permissions = "biz:demo:secret"
    )
    public ToolCallResult gate_demo_secret(
            @ToolParam(value = "关键字（仅回显）", example = "secret") String keyword) {
        // 能执行到这里说明已经通过权限校验，用于展示"有授权时放行的真实路径"
        return ToolCallResult.success("[Gate演示·受限] 已授权放行，keyword=" + keyword);
    }

    /**
     * 报表演示工具：接受 limit 参数，未传或非正数时按 10 处理。
     * GateDemoLimitRule 会在执行前把大于 5 的 limit 钳制到 5，
     * 例如传入 {@code {"limit": 100}}，实际生效的 limit=5。
     */
    @CopilotTool(
        displayName = "Gate演示·报表工具",
        description = "Gate 演示：接受 limit 参数的报表工具。传入的 limit 会被规则钳制到上限后再生成，用于演示参数改写（mutate）。"
    )
    public ToolCallResult gate_demo_report(
            @ToolParam(value = "返回条数上限（会被规则钳制）", required = false) Integer limit,
            CopilotToolContext ctx) {
        // A null or non-positive limit gives 10, which is above the rule's ceiling of 5, because
        // GateDemoLimitRule only clamps a limit that is present in the arguments.
        int effective = (limit != null && limit > 0) ? limit : 10;
        // ctx may be null, in which case the task id is logged as null instead of throwing.
        String taskId = ctx != null ? ctx.getTaskId() : null;
        // 这里的 effective 是规则改写后的实际值 —— 用于验证 mutate 生效
        log.info("[Gate演示·报表] 实际生效 limit={}（若小于模型请求值即被 GateDemoLimitRule 钳制）, taskId={}",
                effective, taskId);
        // The reply echoes the effective value, so a requested limit of 100 that the rule rewrote
        // to 5 shows limit=5.
        return ToolCallResult.success("[Gate演示·报表] 已按 limit=" + effective + " 生成（该值为规则改写后实际生效的参数）");
    }
}
