package com.telletro.infra.harness.copilot.engine.bean;

import java.util.concurrent.CompletableFuture;

import lombok.Data;
import lombok.ToString;

/**
 * 后台任务实体：跟踪运行状态、心跳与结果。
 */
@Data
@ToString
public class CopilotBackgroundTask {

    /** 唯一任务 ID */
    private String taskId;

    /** 所属父任务 ID */
    private String parentTaskId;

    /** 任务描述 */
    private String description;

    /** 创建时间戳 */
    private long createdAt;

    /** 最近心跳时间戳 */
    private volatile long lastHeartbeat;

    /** 完成时间戳 */
    private volatile long completedAt;

    /** 任务状态 */
    private volatile String status;

    /** 最终结果 */
    private volatile String result;

    /** 底层异步执行任务的 future */
    private CompletableFuture<?> future;

}
