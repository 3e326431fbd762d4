package com.telletro.infra.harness.copilot.service;

/**
 * 对话侧动态工具上下文。
 *
 * @param taskId     任务 ID
 * @param orgId      租户 ID
 * @param operatorId 操作人 ID
 * @param userId     用户 ID
 */
public record CopilotDynamicToolContext(String taskId, Long orgId,
                                        Long operatorId, String userId) {
}
