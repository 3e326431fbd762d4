/*
 * Writes one info-level audit line for each tool call marked as code-mode inner and ignores every
 * other outcome. afterExecution filters first, then builds the line from the outcome plus two
 * helpers: codeModeCallId reads the parent call id from the outcome's tags, and argKeys renders
 * only the argument names, sorted. Any exception while building or writing the line is caught and
 * logged as a warning, so the caller never sees a failure from this listener.
 */
package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.toolkit.gate.ToolExecutionListener;
import com.telletro.infra.harness.toolkit.gate.ToolExecutionOutcome;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * code-mode 脚本内部工具调用的编排层审计（SDK{@link com.telletro.infra.harness.toolkit.gate.ToolExecutionListener}）。
 *
 * <p>脚本内部每次同步内部工具调用完成后<b>必收口一条</b>审计，落下：所属 code_mode 顶层 callId、
 * 内部 callId、工具名、参数键摘要（不落参数值，防敏感漏出）、耗时、终态。
 * 该监听器仅消费特征标记为 {@code codeModeInner} 的内部收口，普通顶层工具不重复记录。</p>
 *
 * <p>失败契约：任何异常内部吞掉仅记 warn，绝不影响工具结果。</p>
 */
@Slf4j
@Component
public class CodeModeAuditListener implements ToolExecutionListener {

    /**
     * Tag key under which the outcome carries the enclosing code_mode call id; read only by
     * codeModeCallId.
     */
    private static final String TAG_CODE_MODE_CALL_ID = "codeModeCallId";

    @Override
    public void afterExecution(ToolExecutionOutcome outcome) {
        if (outcome == null || !outcome.isCodeModeInner()) {
            return; // 仅审计脚本内部同步工具调用收口，普通顶层工具不重复记录
        }
        try {
            log.info("[CodeModeAudit] 脚本内部工具调用收口: tool={}, innerCallId={}, codemodeCallId={}, status={}, 耗时={}ms, 参数键={}",
                    outcome.toolName(),
                    outcome.toolCallId(),
                    codeModeCallId(outcome),
                    outcome.status(),
                    outcome.elapsedMillis(),
                    argKeys(outcome));
        } catch (Exception e) {
            log.warn("[CodeModeAudit] 内部调用审计写入失败（不影响工具结果）: tool={}", outcome.toolName(), e);
        }
    }

    /** 取 code_mode 顶层 callId（缺失时给占位，保证日志可读）。 */
    private static String codeModeCallId(ToolExecutionOutcome outcome) {
        Object v = outcome.tags().get(TAG_CODE_MODE_CALL_ID);
        // A missing tag or one whose text is blank, such as "  ", yields the placeholder (未知).
        return v != null && !String.valueOf(v).isBlank() ? String.valueOf(v) : "(未知)";
    }

    /** 参数键摘要（不落参数值，防敏感字段漏入审计日志）。 */
    private static String argKeys(ToolExecutionOutcome outcome) {
        // Keys are copied into a TreeSet so they print sorted, e.g. {b=1, a=2} becomes a,b; a null
        // args map is treated as empty and prints (无).
        java.util.Set<String> keys = outcome.args() == null
                ? java.util.Set.of()
                : new java.util.TreeSet<>(outcome.args().keySet());
        return keys.isEmpty() ? "(无)" : String.join(",", keys);
    }
}
