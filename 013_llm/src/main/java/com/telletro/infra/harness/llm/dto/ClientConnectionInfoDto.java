/*
 * Lombok-generated accessors carry a serializable snapshot of one connected client: its identity,
 * type, source IP, online status, and connection and heartbeat times, which are held as plain
 * strings.
 */
package com.telletro.infra.harness.llm.dto;

import java.io.Serializable;

import lombok.Data;

/** 在线客户端连接信息 */
@Data
public class ClientConnectionInfoDto implements Serializable {
	private String clientId; // 客户端唯一标识（按类型隔离：DESKTOP_001/WECHAT_001）
	private String clientName; // 客户端名称
	private String clientType; // 客户端类型（DESKTOP/WECHAT）
	private String connectIp; // 连接IP
	private String connectStatus; // 连接状态（ONLINE/OFFLINE）
	private String lastHeartbeatTime; // 最后心跳时间
	private String connectTime; // 建立连接时间
}
