/*
 * Names the kinds of block that one assistant turn can be split into, each with a persisted code
 * and a display label. Jackson writes a constant as its code through @JsonValue and reads it back
 * through fromCode, so the code strings are the storage and wire format. Renaming a code would
 * make fromCode return null for values stored under the old code.
 */
package com.telletro.infra.harness.copilot.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * 一轮助手消息内的多模块区块类型。
 *
 * <ol>
 *   <li>{@link #MARKDOWN}：助手可读正文。</li>
 *   <li>{@link #THINKING}：深度思考内容。</li>
 *   <li>{@link #PLAN_OUTPUT}：计划输出区。</li>
 *   <li>{@link #ENV_PREPARING}：执行环境准备进度。</li>
 *   <li>{@link #SUB_AGENT}：子代理任务。</li>
 *   <li>{@link #CODE_MODE}：脚本编排。</li>
 *   <li>{@link #FILE_GEN}：文件生成。</li>
 *   <li>{@link #STEER}：用户运行时转向。</li>
 *   <li>{@link #CLARIFICATION} / {@link #SENSITIVE_CONFIRM} / {@link #SCHEDULE_CONFIG} /
 *       {@link #BUSINESS_INTERACTION} / {@link #PAGE_NAV} / {@link #BROWSER_EMBED}：
 *       与用户交互类区块。</li>
 *   <li>{@link #MEMORY_CONSOLIDATING}：记忆整理。</li>
 *   <li>{@link #ERROR}：错误文案。</li>
 * </ol>
 *
 */
@Getter
public enum CopilotBlockType {

    /**
     * values() returns the constants in declaration order, and fromCode scans them in that order;
     * all codes are distinct, so the first match is the only match.
     */
    MARKDOWN("markdown", "正文回答"),
    THINKING("thinking", "深度思考"),
    PLAN_OUTPUT("plan_output", "计划输出"),
    ENV_PREPARING("env_preparing", "环境准备"),
    SUB_AGENT("sub_agent", "子代理任务"),
    /**
     * The code has no underscore, unlike the constant name, so it is codemode rather than
     * code_mode.
     */
    CODE_MODE("codemode", "脚本编排"),
    FILE_GEN("file_gen", "文件生成"),
    STEER("steer", "转向"),

    CLARIFICATION("clarification", "问题澄清"),
    SENSITIVE_CONFIRM("sensitive_confirm", "敏感操作确认"),
    SCHEDULE_CONFIG("schedule_config", "定时任务配置"),
    BUSINESS_INTERACTION("business_interaction", "业务交互"),
    MEMORY_CONSOLIDATING("memory_consolidating", "记忆整理"),

    PAGE_NAV("page_nav", "界面导航"),
    BROWSER_EMBED("browser_embed", "浏览器嵌入"),

    /**
     * The trailing comma before the semicolon is legal Java and adds no constant.
     */
    ERROR("error", "错误"),;

    /** 持久化 type 码 */
    @JsonValue
    private final String code;
    /** 前端展示名 */
    private final String label;

    CopilotBlockType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /** 按 code 解析，null 或未命中返回 null。 */
    @JsonCreator
    public static CopilotBlockType fromCode(String code) {
        if (code == null) {
            return null;
        }
        // Matching is exact and case-sensitive: "Markdown" or " markdown" resolves to null, not
        // MARKDOWN.
        for (CopilotBlockType t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        // Unknown codes yield null instead of an exception, so an unrecognised type read through
        // Jackson becomes a null value and callers must be ready for it.
        return null;
    }
}
