/*
 * Holds the fixed category strings that tool providers name in their annotations, such as SKILL on
 * the skill provider, so the same text is never retyped.
 */
package com.telletro.infra.harness.copilot.tools.core;

/**
 * 工具分类常量 —— 集中管理，避免硬编码。
 */
public final class CopilotToolCategory {

    private CopilotToolCategory() {}

    /** 沙箱 */
    public static final String SANDBOX = "sandbox";

    /** 灵魂记忆 */
    public static final String SOUL_MEMORY = "soul_memory";

    /** 技能 */
    public static final String SKILL = "skill";

    /** 定时任务 */
    public static final String SCHEDULE = "schedule";

    /** 助手 / 人类询问 */
    public static final String ASSISTANT = "assistant";
}
