/*
 * Defines how SSE connections, each keyed by a connId, are fetched, written to, finished with a
 * DONE signal, and closed singly or all at once.
 */
package com.telletro.infra.harness.llm.service;

import jakarta.validation.constraints.NotBlank;

import java.io.IOException;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE 服务接口，定义对 SseEmitter 的简单封装方法
 *
 * 每个连接通过唯一的 connId 标识
 */
public interface ISSEService {

    /**
     * 获取指定 connId 的 SseEmitter
     *
     * @param connId SSE 连接唯一标识
     * @return SseEmitter
     */
    SseEmitter getConn(@NotBlank String connId);

    /**
     * 向指定 connId 发送数据
     *
     * @param connId SSE 连接唯一标识
     * @param data   要发送的数据
     * @throws IOException 发送过程中可能的 I/O 异常
     */
    void send(@NotBlank String connId, String data) throws IOException;

    /**
     * 发送 DONE 信号。具体实现可以决定是否在调用后关闭连接。
     *
     * @param connId SSE 连接唯一标识
     * @throws IOException 发送过程中可能的 I/O 异常
     */
    void sendDone(@NotBlank String connId) throws IOException;

    /**
     * 关闭并移除指定 connId 的连接资源
     * @param connId SSE 连接唯一标识
     */
    void closeConn(@NotBlank String connId);

    /**
     * 关闭所有连接
     */
    void closeAllConn();

    void sendNotDone(String connId, String data);
}
