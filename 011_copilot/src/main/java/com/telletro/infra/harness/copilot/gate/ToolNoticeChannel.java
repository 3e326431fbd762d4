package com.telletro.infra.harness.copilot.gate;

import com.telletro.infra.harness.toolkit.gate.ToolExecutionOutcome;

/**
 * 工具提示（免打扰通知）投递通道。
 *
 * <p>权限拒绝时，拒绝提示经本通道投递。默认实现 {@link LogToolNoticeChannel} 以日志承载，
 * 调用方自定义 Bean 可接入真实通知通道。</p>
 *
 * <p>契约：投递为 best-effort，内部异常由调用方吞（不影响工具结果）。</p>
 */
public interface ToolNoticeChannel {

    /**
     * 投递一条工具免打扰通知。
     *
     * @param outcome 该工具执行收口（含被拒上下文）
     * @param message 提示文本
     */
    void deliver(ToolExecutionOutcome outcome, String message);
}
