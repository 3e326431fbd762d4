package com.telletro.infra.harness.llm.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * WebSocket客户端DTO（用于接口返回/传输）
 */
@Data
public class WebSocketClientDto {
    /**
     * 主键ID
     */
    private Long id;

    /**
     * 客户端唯一标识
     */
    private String clientId;

    /**
     * 客户端名称
     */
    private String clientName;

    /**
     * 客户端类型
     */
    private String clientType;

    /**
     * 连接IP地址
     */
    private String connectIp;

    /**
     * 会话ID
     */
    private String sessionId;

    /**
     * 加密方式
     */
    private String encryptType;

    /**
     * 连接状态
     */
    private String connectStatus;

    /**
     * 最后心跳时间
     */
    private LocalDateTime lastHeartbeatTime;

    /**
     * 连接时间
     */
    private LocalDateTime connectTime;

    /**
     * 断开时间（可为空）
     */
    private LocalDateTime disconnectTime;

    /**
     * 扩展信息
     */
    private String extInfo;

}
