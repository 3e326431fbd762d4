/*
 * Lists every event the copilot can emit while a task runs: streamed text and thinking tokens with
 * their block-start boundaries, tool calls, ReAct steps, plan generation and plan-item changes,
 * sub-agent and CodeMode progress, requests for user input with matching answered events,
 * steering, memory consolidation, environment preparation, file artifacts, navigation, context
 * usage, and the terminal COMPLETE, ERROR and ABORT. Each constant carries a lowercase code and a
 * label. It has no Jackson annotations or code lookup, so a serializer sees the constant name
 * unless it calls getCode.
 */
package com.telletro.infra.harness.copilot.enums;

/**
 * 副驾事件类型。
 *
 */
public enum CopilotEventType {
    /** 文本回复增量 */
    TOKEN("token", "文本 token 流入"),
    /** 思考内容增量 */
    THINKING("thinking", "思考/推理 token"),
    /** 新一轮思考开始。 */
    THINKING_START("thinking_start", "新一轮思考开始（THINKING_BLOCK 边界）"),
    /** 新一轮文本输出开始。 */
    TEXT_START("text_start", "新一轮文本输出开始（TEXT_BLOCK 边界）"),
    /** 工具调用开始 */
    TOOL_CALL_START("tool_call_start", "工具调用开始"),
    /** 工具调用结束 */
    TOOL_CALL_END("tool_call_end", "工具调用结束"),
    /** 工具执行提示（如权限拒绝） */
    TOOL_NOTICE("tool_notice", "工具执行提示（权限拒绝等 gate 收口事件）"),
    /** 一次 ReAct 迭代完成 */
    STEP("step", "一次 ReAct 迭代完成"),

    /** Plan-Execute 计划生成开始 */
    PLAN_START("plan_start", "计划生成开始"),
    /** 计划阶段：思考 token（与 ReAct 的 thinking 区分）。 */
    PLAN_THINKING("plan_thinking", "计划阶段思考 token（与 ReAct thinking 区分）"),
    /** 计划阶段：文本 token（与 ReAct 的 token 区分，避免 JSON 泄漏到可见回复）。 */
    PLAN_TOKEN("plan_token", "计划阶段文本 token（与 ReAct token 区分，避免 JSON 泄漏到可见回复）"),
    /** Plan-Execute 计划列表已创建 */
    PLAN_CREATED("plan_created", "执行计划已创建"),
    /** Plan-Execute 计划项状态更新 */
    PLAN_ITEM_UPDATE("plan_item_update", "计划项状态更新"),
    /** Plan-Execute 计划项移除 */
    PLAN_ITEM_REMOVE("plan_item_remove", "计划项移除"),

    /** 子代理开始执行 */
    SUBAGENT_START("subagent_start", "子代理开始执行"),
    /** 子代理执行完成 */
    SUBAGENT_END("subagent_end", "子代理执行完成"),
    /** 子代理流式输出 */
    SUBAGENT_TOKEN("subagent_token", "子代理流式输出"),
    /** 子代理迭代步骤 */
    SUBAGENT_ITERATION("subagent_iteration", "子代理迭代步骤"),
    /** CodeMode 脚本开始执行 */
    CODEMODE_START("codemode_start", "CodeMode 脚本开始执行"),
    /** CodeMode 脚本内一次工具调用完成（逐条进度与台账）。 */
    CODEMODE_CALL("codemode_call", "CodeMode 脚本内一次工具调用完成（逐条进度与台账）"),
    /** CodeMode 脚本执行结束（含脚本内部工具调用台账） */
    CODEMODE_END("codemode_end", "CodeMode 脚本执行结束（含脚本内部工具调用台账）"),

    /** Agent 请求用户澄清 */
    CLARIFICATION("clarification", "Agent 请求用户澄清"),
    /** 用户已提交澄清答案 */
    CLARIFICATION_ANSWERED("clarification_answered", "用户已提交澄清答案"),
    /** Agent 请求用户确认定时任务 */
    SCHEDULE_CONFIG("schedule_config", "Agent 请求确认定时任务"),
    /** 用户已提交定时任务确认 */
    SCHEDULE_CONFIG_ANSWERED("schedule_config_answered", "用户已提交定时任务确认"),
    /** Agent 请求用户操作外部系统 */
    BROWSER_EMBED("browser_embed", "Agent 请求用户操作外部系统"),
    /** Agent 请求用户在业务页面中操作 */
    BUSINESS_INTERACTION("business_interaction", "Agent 请求用户在业务页面中操作"),
    /** Agent 请求用户确认敏感操作 */
    SENSITIVE_CONFIRM("sensitive_confirm", "Agent 请求用户确认敏感操作"),
    /** 用户已提交敏感操作确认 */
    SENSITIVE_CONFIRM_ANSWERED("sensitive_confirm_answered", "用户已提交敏感操作确认"),

    /** 任务完成 */
    COMPLETE("complete", "任务完成"),
    /** 任务出错 */
    ERROR("error", "任务出错"),
    /** 任务被取消 */
    ABORT("abort", "任务被取消"),

    /** 用户运行时转向已接受。 */
    STEER("steer", "用户运行时转向已接受"),
    /** 转向已写入消息历史并生效。 */
    STEER_APPLIED("steer_applied", "转向已写入消息历史并生效"),

    /** 用户消息（轮次边界标记）。 */
    USER_MESSAGE("user_message", "用户消息（轮次边界标记）"),

    /** 记忆整合中 */
    MEMORY_CONSOLIDATING("memory_consolidating", "记忆整合中"),

    /** 云电脑执行环境预加载开始 / 完成 */
    ENV_PREPARE_START("env_prepare_start", "云电脑执行环境开始预加载"),
    /**
     * Many event codes match CopilotBlockType codes, such as thinking, steer and clarification,
     * but not all: environment preparation uses env_prepare_start/env_prepare_ready here and
     * env_preparing there, and navigation uses page_navigate here and page_nav there, so the two
     * code sets are not interchangeable.
     */
    ENV_PREPARE_READY("env_prepare_ready", "云电脑执行环境预加载完成"),

    /** 沙箱生成的可下载文件产物。 */
    FILE_ARTIFACT("file_artifact", "文件产物（沙箱生成的可下载文件）"),

    /** Agent 导航到功能界面。 */
    PAGE_NAVIGATE("page_navigate", "Agent 导航到功能界面"),

    /** 上下文用量快照。 */
    CONTEXT_USAGE("context_usage", "上下文用量快照"),;;

    /** 事件类型码 */
    private final String code;
    /** 中文说明 */
    private final String label;

    /**
     * The double semicolon after the last constant ends the constant list and then adds an empty
     * member declaration, which Java accepts with no effect.
     */
    CopilotEventType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /** 事件类型码 */
    public String getCode() {
        // Returns the lowercase code, such as tool_call_start; name() gives the upper-case
        // constant name instead.
        return code;
    }

    /** 中文说明 */
    public String getLabel() {
        // Nothing here maps a label back to its constant.
        return label;
    }
}
