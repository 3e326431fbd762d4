/*
 * Filters and paging of the task list: status, source, scheduled job and title keyword, page
 * number and size, and the owner (org, user, operator) the controller fills in from the signed-in
 * account.
 */
package com.telletro.infra.harness.copilot.dto;

import lombok.Data;

@Data
public class CopilotTaskQueryDto {

    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int MAX_PAGE_SIZE = 100;

    private String status;

    private String source;

    private String scheduledJobId;

    private String keyword;

    private Integer pageNum;

    private Integer pageSize;

    private Long orgId;

    private String userId;

    private Long operatorId;

    public CopilotTaskOwner ownerContext() {
        return new CopilotTaskOwner(orgId, userId, operatorId);
    }

    /** Page number from 1; missing or below 1 gives 1. */
    public int normalizedPageNum() {
        return pageNum == null || pageNum < 1 ? 1 : pageNum;
    }

    /** Page size; missing or below 1 gives 20, and it is capped at 100. */
    public int normalizedPageSize() {
        return pageSize == null || pageSize < 1 ? DEFAULT_PAGE_SIZE : Math.min(pageSize, MAX_PAGE_SIZE);
    }

    public int normalizedOffset() {
        return (normalizedPageNum() - 1) * normalizedPageSize();
    }
}
