/*
 * Signals denied task or artifact access; mapped to a 403 JSON reply or an SSE error frame.
 */
package com.telletro.infra.harness.copilot.controller;

/**
 * 任务资源越权访问异常。
 *
 * <p>控制器对其统一处理：JSON 端点返回 403 及失败的 AjaxResult，
 * SSE 端点下发一条 {@code error} 事件后关闭。</p>
 *
 */
class CopilotTaskDeniedException extends RuntimeException {
    CopilotTaskDeniedException(String message) {
        super(message);
    }
}
