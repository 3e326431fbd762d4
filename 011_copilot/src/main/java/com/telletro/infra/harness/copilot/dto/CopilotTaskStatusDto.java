/*
 * Carries a snapshot of one copilot task: its identity, owner, status, timing, plan items, pending
 * interaction and context-token usage. It is a mutable bean with no logic of its own.
 */
package com.telletro.infra.harness.copilot.dto;

import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class CopilotTaskStatusDto {
    private String taskId;
    private String title; // 任务标题/描述
    private String lastMessage; // 最近一条回复
    private String userId;
    private CopilotTaskStatus status;
    private String workDir;
    private String modelId;
    private String source;
    private String scheduledJobId; // 定时任务ID
    private long elapsedSeconds;
    private LocalDateTime createdAt;
    private LocalDateTime completedAt;
    private String report;
    private List<CopilotPlanItemDto> planItems;
    private boolean waitingForInteraction;
    private String pendingInteractionType;
    private Long orgId;
    private Long operatorId;
    private Long processDefinitionId;
    private int contextTokens;
    private int maxContextTokens;
    private long sessionTotalTokens;
    private boolean contextCompressed;
    private int contextCompressCount;
    private boolean contextTokensApproximate;
}
