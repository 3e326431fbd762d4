/*
 * Acts only on outcomes whose status is DENIED and turns them into a user-facing notice in two
 * steps. noticeMessage picks the text: the tool result's output when it is non-blank, else a
 * default saying the tool lacks permission. The message is first emitted as a warning-level tool
 * notice through the CopilotToolContext emitter, when the context is one and has an emitter. It is
 * then handed to the injected ToolNoticeChannel, whose exceptions are caught and logged.
 */
package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.gate.ExecutionStatus;
import com.telletro.infra.harness.toolkit.gate.ToolExecutionListener;
import com.telletro.infra.harness.toolkit.gate.ToolExecutionOutcome;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 工具提示监听器：权限拒绝 → 工具提示事件 + 免打扰通道。
 *
 * <p>订阅 SDK {@link ToolExecutionListener}，过滤 {@link ExecutionStatus#DENIED}（权限拒绝）
 * 投递通知——向最终用户透明拒绝原因（优先取工具结果输出，缺省时给默认提示）：</p>
 * <ul>
 *   <li>经 {@link CopilotToolContext} 取 emitter，下发工具提示事件；</li>
 *   <li>经 {@link ToolNoticeChannel} 投递免打扰通知（默认日志，可接入真实通知通道）。</li>
 * </ul>
 *
 * <p>失败契约：通道投递异常内部吞日志，不影响工具结果收口。</p>
 */
@Slf4j
@Component
public class ToolNotificationEventListener implements ToolExecutionListener {

    /**
     * Severity level sent with every emitted tool notice.
     */
    private static final String LEVEL_WARNING = "warning";

    private final ToolNoticeChannel noticeChannel;

    public ToolNotificationEventListener(ToolNoticeChannel noticeChannel) {
        this.noticeChannel = noticeChannel;
    }

    @Override
    public void afterExecution(ToolExecutionOutcome outcome) {
        if (outcome.status() != ExecutionStatus.DENIED) {
            return; // 仅权限拒绝投递免打扰通知
        }
        String message = noticeMessage(outcome);
        // 1) 工具提示事件（仅经 CopilotToolContext 的 emitter；非 Copilot 上下文跳过）
        if (outcome.context() instanceof CopilotToolContext ctx && ctx.getEmitter() != null) {
            ctx.getEmitter().emitToolNotice(outcome.toolCallId(), outcome.toolName(), LEVEL_WARNING, message);
        }
        // 2) 免打扰通道投递（best-effort，日志默认）
        try {
            noticeChannel.deliver(outcome, message);
        } catch (Exception e) {
            log.warn("工具提示投递通道异常（不影响结果）: tool={}", outcome.toolName(), e);
        }
    }

    private String noticeMessage(ToolExecutionOutcome outcome) {
        ToolCallResult result = outcome.result();
        String output = result != null ? result.getOutput() : null;
        // E.g. a null result, or output "  ", for tool t yields 工具 t 无权限执行.
        return (output != null && !output.isBlank())
                ? output
                : "工具 " + outcome.toolName() + " 无权限执行";
    }
}
