/*
 * Serializable request asking a client to run a shell command, a script or a file, with extra
 * parameters passed as one JSON string.
 */
package com.telletro.infra.harness.llm.dto;

import java.io.Serializable;

import lombok.Data;

/** 命令执行请求 */
@Data
public class CommandExecuteDto implements Serializable {
	private String requestId; // 请求唯一ID（用于结果关联）
	private String commandType; // 命令类型（SHELL/SCRIPT/FILE）
	private String commandContent; // 命令内容（Shell命令/脚本内容）
	private String uploadFileAbcPath; // 文件路径（仅FILE类型）
	private String params; // 执行参数（JSON格式）
}
