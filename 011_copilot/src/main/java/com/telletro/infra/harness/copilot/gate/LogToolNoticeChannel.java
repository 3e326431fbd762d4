/*
 * Default ToolNoticeChannel that writes each notice as a warning log line with tool name, message,
 * call id and elapsed time, and sends it nowhere else.
 */
package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.toolkit.gate.ToolExecutionOutcome;

import lombok.extern.slf4j.Slf4j;

/**
 * 默认「免打扰通道」投递：经日志记录拒绝执行通知。
 *
 * <p>自定义 {@link ToolNoticeChannel} Bean 即可接管，门控链无需改动。</p>
 */
@Slf4j
public class LogToolNoticeChannel implements ToolNoticeChannel {

    @Override
    public void deliver(ToolExecutionOutcome outcome, String message) {
        log.warn("[ToolNotice] 工具 {} 执行被拒: {}（toolCallId={}, 耗时={}ms）",
                outcome.toolName(), message, outcome.toolCallId(), outcome.elapsedMillis());
    }
}
