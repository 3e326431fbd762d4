package com.telletro.infra.harness.llm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * WebSocket消息DTO
 */
@Data
public class WebSocketMessageDto implements Serializable {
    /**
     * 消息ID
     */
    private String messageId;

    /**
     * 消息所属客户端ID
     */
    private String clientId;

    /**
     * 消息类型
     */
    private String messageType;

    /**
     * 加密后的消息内容
     */
    private String encryptContent;

    /**
     * 消息时间戳
     */
    private Long timestamp;
}
