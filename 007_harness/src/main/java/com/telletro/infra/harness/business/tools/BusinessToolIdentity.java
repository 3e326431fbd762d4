/*
 * Checks that a tool call carries both an organization and an account identity, and returns a
 * readable reason instead of throwing. The boolean ready overloads wrap the same checks.
 */
package com.telletro.infra.harness.business.tools;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;

/**
 * 业务数据智能体工具的组织与账号身份校验。
 * <p>
 * 组织号与用户号从任务上下文里读取，组织是否可用交给
 * {@link OrgIsolationSupport#hasOrg} 判断。拿不到时给出原因说明，可直接回给模型。
 * </p>
 */
public final class BusinessToolIdentity {

    private BusinessToolIdentity() {
    }

    /**
     * 业务对象归属的账号号（owner_user_id 字段值）。空串统一折成 null。
     */
    public static String accountId(CopilotToolContext ctx) {
        // Returns null for a null context, and also for an empty or whitespace-only user id.
        return ctx == null ? null : StrUtil.trimToNull(ctx.getUserId());
    }

    /**
     * 组织与账号身份的校验结果。{@code null} 表示通过；非空是可直接回给模型的原因说明。
     */
    public static String identityProblem(CopilotToolContext ctx) {
        if (ctx == null) {
            return "缺少任务上下文，无法确定这些业务对象属于哪个组织、哪个人";
        }
        // Delegates to the id-based overload, so both entry points apply the same rules.
        return identityProblem(ctx.getOrgId(), ctx.getUserId());
    }

    public static String identityProblem(Long orgId, String userId) {
        // The organization is checked first, so when both ids are missing only the organization
        // problem is reported.
        if (!OrgIsolationSupport.hasOrg(orgId)) {
            return "缺少组织身份，不能读写业务对象：业务数据按组织隔离，没有组织号时连查询都只会是空";
        }
        if (StrUtil.trimToNull(userId) == null) {
            return "缺少可归属的账号身份，不能读写业务对象：记录的 owner_user_id 是「只看我录入的」与事后追溯的唯一依据，留空就没有人能为这一行负责";
        }
        return null;
    }

    /**
     * 当前上下文的身份是否可用。只做判断，不抛异常。
     */
    public static boolean ready(Object context) {
        // Any other object type, including null, gives false rather than an error.
        return context instanceof CopilotToolContext ctx && identityProblem(ctx) == null;
    }

    public static boolean ready(Long orgId, String userId) {
        return identityProblem(orgId, userId) == null;
    }
}
