/*
 * Keeps one SseEmitter per connection id: getConn opens it (or returns the open one), send and
 * sendNotDone write data events, sendDone writes "[DONE]" and closes, closeConn/closeAllConn
 * complete and drop the emitters. An emitter that completes, times out or fails drops itself.
 */
package com.telletro.infra.harness.llm.service.impl;

import com.telletro.infra.harness.llm.service.ISSEService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@Service
public class SSEServiceImpl implements ISSEService {

    /** 连接超时：30 分钟 */
    private static final long TIMEOUT_MS = 30 * 60 * 1000L;

    private final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();

    @Override
    public SseEmitter getConn(String connId) {
        return emitters.computeIfAbsent(connId, id -> {
            SseEmitter emitter = new SseEmitter(TIMEOUT_MS);
            emitter.onCompletion(() -> emitters.remove(id, emitter));
            emitter.onTimeout(() -> emitters.remove(id, emitter));
            emitter.onError(e -> emitters.remove(id, emitter));
            return emitter;
        });
    }

    @Override
    public void send(String connId, String data) throws IOException {
        SseEmitter emitter = emitters.get(connId);
        if (emitter == null) {
            throw new IOException("SSE 连接不存在: " + connId);
        }
        emitter.send(SseEmitter.event().data(data));
    }

    @Override
    public void sendDone(String connId) throws IOException {
        send(connId, "[DONE]");
        closeConn(connId);
    }

    @Override
    public void closeConn(String connId) {
        SseEmitter emitter = emitters.remove(connId);
        if (emitter != null) {
            emitter.complete();
        }
    }

    @Override
    public void closeAllConn() {
        emitters.keySet().forEach(this::closeConn);
    }

    @Override
    public void sendNotDone(String connId, String data) {
        try {
            send(connId, data);
        } catch (IOException | IllegalStateException e) {
            log.warn("SSE 发送失败: connId={}, error={}", connId, e.getMessage());
            closeConn(connId);
        }
    }
}
