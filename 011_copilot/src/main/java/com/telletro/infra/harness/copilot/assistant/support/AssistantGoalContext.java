/*
 * Pairs one assistant profile with one of its goals for a single plan run, and rejects the pair at
 * construction if either is missing or the goal's assistantId differs from the profile's. Once it
 * is built, callers read identity, persona, config and quiet hours from the profile, and
 * instruction, limits and schedule from the goal, through plain delegating accessors. No other
 * object is held. The two enable checks treat a null flag differently.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;

import java.util.Objects;

/**
 * 一轮规划运行的"目标切片"：副驾档案（能力包 / 身份）+ 目标。
 * <p>
 * 构造时校验：profile / goal 缺任一、或目标与档案的 assistantId 对不上，
 * 都抛 IllegalArgumentException。
 */
public record AssistantGoalContext(AssistantProfileEntity profile, AssistantGoalEntity goal) {

    /** 紧凑构造：在这里校验归属。 */
    public AssistantGoalContext {
        if (profile == null) {
            throw new IllegalArgumentException("缺少副驾档案，无法确定这一轮归属谁、能用什么能力包");
        }
        if (goal == null) {
            throw new IllegalArgumentException("缺少副驾目标，无法确定这一轮要看什么、按什么节奏跑");
        }
        // 防跨归属：目标行的 assistantId 必须与档案行一致
        if (!Objects.equals(profile.getAssistantId(), goal.getAssistantId())) {
            // The message names both rows so the mismatched data can be found. The constructor
            // throws before any accessor can be called on a cross-owned pair.
            throw new IllegalArgumentException("目标「" + goal.getGoalName() + "」（" + goal.getGoalId()
                    + "）不属于副驾「" + profile.getAssistantName() + "」（" + profile.getAssistantId()
                    + "），这一轮不能跑：目标行与档案行的归属对不上，请核对这两行数据");
        }
    }

    /** 静态工厂。 */
    public static AssistantGoalContext of(AssistantProfileEntity profile,
                                          AssistantGoalEntity goal) {
        return new AssistantGoalContext(profile, goal);
    }

    // ==================== 身份线：谁 / 归属 ====================

    public String accountId() {
        return profile.getAccountId();
    }

    public Long orgId() {
        return profile.getOrgId();
    }

    public Long operatorId() {
        return profile.getOperatorId();
    }

    public String assistantId() {
        return profile.getAssistantId();
    }

    public String assistantName() {
        return profile.getAssistantName();
    }

    // ==================== 目标线 ====================

    public String goalId() {
        return goal.getGoalId();
    }

    public String goalName() {
        return goal.getGoalName();
    }

    public String instruction() {
        return goal.getInstruction();
    }

    public Integer maxItemsPerPlan() {
        return goal.getMaxItemsPerPlan();
    }

    public String scheduledJobId() {
        return goal.getScheduledJobId();
    }

    // ==================== 档案线：人格 / 配置 / 免打扰 ====================

    public String personaPrompt() {
        return profile.getPersonaPrompt();
    }

    public String configJson() {
        return profile.getConfigJson();
    }

    public String quietHours() {
        return profile.getQuietHours();
    }

    // ==================== 启用判定 ====================

    /** 档案的启用判定（enabled 为 null 按开处理）。 */
    public boolean profileEnabled() {
        // A null flag counts as enabled here, so profiles whose flag was never set stay active.
        // Only 1 or null is on, so 0 or 2 is off.
        return profile.getEnabled() == null || profile.getEnabled() == 1;
    }

    /** 目标的启用判定（仅 enabled 为 1 才算开启）。 */
    public boolean goalEnabled() {
        // Unlike profileEnabled, this check treats a null flag as disabled, so a goal must be
        // switched on explicitly with 1.
        return goal.getEnabled() != null && goal.getEnabled() == 1;
    }
}
