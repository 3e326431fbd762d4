/*
 * A runtime steer sent while a task runs: the user's message, an optional client message id that
 * lets the client match the echo, and the org and operator the controller fills in.
 */
package com.telletro.infra.harness.copilot.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class CopilotSteerDto {

    @NotBlank(message = "转向内容不能为空")
    private String message;

    private String clientMsgId;

    private Long orgId;

    private Long operatorId;
}
