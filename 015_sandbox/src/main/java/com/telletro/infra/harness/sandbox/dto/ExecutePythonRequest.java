/*
 * Request body that names a chat session and the Python code to run.
 */
package com.telletro.infra.harness.sandbox.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ExecutePythonRequest {

    /**
     * When validated, both fields reject null, empty or whitespace-only values.
     */
    @NotBlank(message = "chatSessionId不能为空")
    private String chatSessionId;

    @NotBlank(message = "Python代码不能为空")
    private String pythonCode;
}
