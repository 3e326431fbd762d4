package com.telletro.infra.harness.llm.proxy;

/**
 * 流式请求Token用量记录器SPI接口
 */
public interface StreamUsageRecorder {

    /**
     * 记录Token用量
     * @param usage 用量信息
     * @param providerCode 服务商编码
     * @param modelCode 模型编码
     * @param stepId 步骤ID
     * @param groupId 群组ID
     * @param userId 用户ID
     */
    void record(StreamUsageInfo usage, String providerCode, String modelCode,
                String stepId, String groupId, Long userId);
}
