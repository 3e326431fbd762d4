/*
 * Builds a fresh CopilotEmitContext bound to one task ID and the shared SSE service, so that event
 * state is never shared between ReAct runs.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.stream.ICopilotSSEService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SSE 事件发射器 — 为每次 ReAct 任务创建独立的 {@link CopilotEmitContext}，状态隔离。
 */
@Slf4j
@Component
public class CopilotEventEmitter {

    @Autowired private ICopilotSSEService sseService;

    /**
     * 为指定 taskId 创建独立的事件发射上下文。
     */
    public CopilotEmitContext createContext(String taskId) {
        // A new context is created on every call, even when the same taskId is passed again.
        return new CopilotEmitContext(taskId, sseService);
    }
}
