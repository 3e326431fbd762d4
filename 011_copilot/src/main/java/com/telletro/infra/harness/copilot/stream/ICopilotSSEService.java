package com.telletro.infra.harness.copilot.stream;

import com.telletro.infra.harness.copilot.dto.CopilotEventDto;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Copilot流式对话服务接口
 * 定义SSE（Server-Sent Events）流式对话的核心功能
 */
public interface ICopilotSSEService {

    /**
     * 创建SSE连接
     * @param taskId 任务ID
     * @return SseEmitter对象
     */
    SseEmitter createConnection(String taskId);

    /**
     * 推送事件到客户端
     * @param taskId 任务ID
     * @param event 事件数据
     */
    void pushEvent(String taskId, CopilotEventDto event);

    /**
     * 向指定任务的流式会话发送消息
     *
     * @param taskId  任务ID
     * @param message 对话内容
     */
    void pushMessage(String taskId, String message);

    /**
     * 关闭SSE连接
     * @param taskId 任务ID
     */
    void closeConnection(String taskId);

    /**
     * 回收 taskId 对应的连接及资源
     */
    void recycleTask(String taskId);

    /**
     * 获取SSE连接
     * @param taskId 任务ID
     * @return SseEmitter对象
     */
    SseEmitter getConnection(String taskId);

    /**
     * 是否有 SSE 订阅者当前仍连着本任务。
     *
     * @param taskId 任务ID
     * @return true 当前存在订阅连接
     */
    boolean hasSubscribers(String taskId);

    /**
     * 获取当前活跃连接数量
     * @return 活跃连接数
     */
    int getActiveConnectionCount();
}
