package com.telletro.infra.harness.llm.dto;

import com.telletro.infra.common.facade.base.BaseDto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * WebSocket连接请求DTO
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WebSocketConnectRequestDto extends BaseDto {

    /**
     * 客户端ID（必填）
     */
    @NotBlank(message = "客户端ID不能为空")
    private String clientId;

    /**
     * 客户端名称
     */
    private String clientName;

    /**
     * 客户端类型（必填）
     */
    @NotBlank(message = "客户端类型不能为空")
    private String clientType;

    /**
     * 加密类型（必填）
     */
    @NotBlank(message = "加密方式不能为空")
    private String encryptType;

    /**
     * 鉴权令牌（必填）
     */
    @NotBlank(message = "鉴权令牌不能为空")
    private String authToken;
}
