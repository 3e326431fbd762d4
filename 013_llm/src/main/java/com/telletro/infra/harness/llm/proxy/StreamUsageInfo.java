/*
 * Lombok data holder for the token counts of a streamed request, handed to
 * StreamUsageRecorder.record.
 */
package com.telletro.infra.harness.llm.proxy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 流式请求Token用量信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StreamUsageInfo {
    private String id;
    private String model;
    /**
     * Primitive ints, so a count the builder never sets stays 0.
     */
    private int promptTokens;
    private int completionTokens;
    private int totalTokens;
}
