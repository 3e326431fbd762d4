package com.telletro.infra.harness.point.service;

import com.telletro.infra.harness.point.entity.PointRecordEntity;

import java.math.BigDecimal;

/**
 * LLM Token 消耗积分计算服务
 * <p>
 * 根据大模型请求的 Token 用量计算消耗的积分，并记录积分消耗。
 */
public interface IPointService {

    /**
     * 记录 Token 使用并计算积分消耗
     * <p>
     * 根据 usage 中的 promptTokens 和 completionTokens 计算积分并记录。
     *
     * @param apiKeyId         API Key ID
     * @param userId           用户 ID
     * @param modelAlias       模型别名
     * @param modelName        模型名称
     * @param providerCode     提供方编码
     * @param requestId        请求 ID
     * @param promptTokens     输入 Token 数
     * @param completionTokens 输出 Token 数
     * @param totalTokens      总 Token 数
     * @param streaming        是否流式
     * @param orgId            组织 ID
     * @return 积分消耗记录
     */
    PointRecordEntity recordTokenUsage(String apiKeyId,
                                       String userId,
                                       String modelAlias,
                                       String modelName,
                                       String providerCode,
                                       String requestId,
                                       int promptTokens,
                                       int completionTokens,
                                       int totalTokens,
                                       boolean streaming,
                                       Long orgId);

    /**
     * 记录 MCP 工具使用并计算积分消耗
     * <p>
     * 工具使用按固定积分计费。
     *
     * @param apiKeyId   API Key ID
     * @param userId     用户 ID
     * @param toolKey    工具标识
     * @param fixedPoints 固定积分
     * @param requestId  请求 ID
     * @param orgId      组织 ID
     * @return 积分消耗记录
     */
    PointRecordEntity recordMcpToolUsage(String apiKeyId,
                                         String userId,
                                         String toolKey,
                                         java.math.BigDecimal fixedPoints,
                                         String requestId,
                                         Long orgId);

    /**
     * 根据模型别名和 Token 用量计算积分
     *
     * @param modelAlias       模型别名
     * @param promptTokens     输入 Token 数
     * @param completionTokens 输出 Token 数
     * @return 积分消耗
     */
    java.math.BigDecimal calculatePoints(String modelAlias,
                                         int promptTokens,
                                         int completionTokens);
}
