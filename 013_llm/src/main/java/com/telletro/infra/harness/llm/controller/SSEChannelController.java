/*
 * REST endpoints open and close server-sent event connections keyed by a client id. Both open
 * endpoints return the SseEmitter that the service hands back for that id. The close endpoints
 * delegate to the service for one id or for all ids, and return a fixed success message.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.llm.event.StreamMessageEvent;
import com.telletro.infra.harness.llm.service.ISSEService;

import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE 接口
 */
@Slf4j
@RestController
@RequestMapping("/v1/api/infra/data/scheduler/sse/")
public class SSEChannelController {

    @Autowired
    private ISSEService service ;

    @EventListener
    public void handleCustomEvent(StreamMessageEvent event) {
    }


    /**
     * 按客户端 ID 打开 SSE 连接
     */
    @GetMapping(value = "openConn/{clientId}", produces = "text/event-stream")
    public SseEmitter connect(@PathVariable("clientId") String clientId) {
        // The emitter comes from the service for this client id. Returning it from a
        // text/event-stream mapping lets Spring keep the response open for events sent through it.
        SseEmitter emitter = service.getConn(clientId);

        CompletableFuture.runAsync(()-> {
        });

        return emitter;
    }

    @GetMapping(value = "openConnChannel/{clientId}", produces = "text/event-stream")
    public SseEmitter openConnChannel(@PathVariable("clientId") String clientId) {
        // Same lookup as connect, returned directly.
        return service.getConn(clientId);
    }

    @GetMapping("closeConn/{clientId}")
    public AjaxResult closeConn(@PathVariable("clientId") String clientId) {
        // The success message is returned once closeConn returns without throwing.
        service.closeConn(clientId);
        return AjaxResult.success("连接已关闭");
    }

    @GetMapping("closeAllConn")
    public AjaxResult closeAllConn() {
        // All connections are closed through the service in one call.
        service.closeAllConn();
        return AjaxResult.success("所有连接已关闭");
    }

}
