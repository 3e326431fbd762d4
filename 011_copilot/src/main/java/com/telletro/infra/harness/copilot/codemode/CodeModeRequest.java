/*
 * Immutable input for one outer CodeMode call: the script, the timeout and tool-call limit, and
 * the call id. scriptBlank lets callers reject a null or whitespace-only script.
 */
package com.telletro.infra.harness.copilot.codemode;

/**
 * CodeMode 外层工具入参。
 *
 * <ul>
 *   <li>{@code script}：待执行的脚本片段。</li>
 *   <li>{@code timeoutSeconds}：执行超时（秒）。</li>
 *   <li>{@code maxToolCalls}：内层等效工具调用次数上限。</li>
 *   <li>{@code codeModeCallId}：本次外层 CodeMode 调用 id。</li>
 * </ul>
 */
public record CodeModeRequest(
        String script,
        int timeoutSeconds,
        int maxToolCalls,
        String codeModeCallId
) {

    /** 脚本是否为 null / 空白。 */
    public boolean scriptBlank() {
        return script == null || script.isBlank();
    }
}
