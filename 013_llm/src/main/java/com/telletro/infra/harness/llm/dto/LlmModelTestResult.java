/*
 * Carries the outcome of a model connectivity test: a success flag, a message, the elapsed time,
 * the model output and an HTTP status. Lombok supplies a builder and both constructors. The static
 * factories build the two usual shapes, success and failure.
 */
package com.telletro.infra.harness.llm.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模型连通性测试结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LlmModelTestResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否成功 */
    private boolean success;

    /** 结果描述 */
    private String message;

    /** 响应耗时（毫秒） */
    private long responseTimeMs;

    /** 模型返回的内容 */
    private String modelOutput;

    /** HTTP 状态码（-1 表示未知） */
    private int httpStatus;

    /** 构建成功结果的便捷方法 */
    public static LlmModelTestResult ok(long responseTimeMs, String modelOutput) {
        // Success always reports status 200 and a fixed message, whatever status the caller
        // actually saw.
        return LlmModelTestResult.builder()
                .success(true)
                .message("模型连通性测试通过")
                .responseTimeMs(responseTimeMs)
                .modelOutput(modelOutput)
                .httpStatus(200)
                .build();
    }

    /** 构建失败结果的便捷方法 */
    public static LlmModelTestResult fail(String message, int httpStatus) {
        // Fields not set on the builder keep their defaults, so a failure has responseTimeMs 0 and
        // modelOutput null.
        return LlmModelTestResult.builder()
                .success(false)
                .message(message)
                .httpStatus(httpStatus)
                .build();
    }

    public static LlmModelTestResult fail(String message) {
        // Uses -1 as the unknown-status marker; for example, fail("timeout") gives success false
        // and httpStatus -1.
        return fail(message, -1);
    }
}
