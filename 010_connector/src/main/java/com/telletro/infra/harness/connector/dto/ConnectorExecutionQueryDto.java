/*
 * Carries the paging and filter options of the execution audit list. userId is set by the
 * controller from the signed-in account.
 */
package com.telletro.infra.harness.connector.dto;

import lombok.Data;

/**
 * 连接器执行流水分页查询条件。
 */
@Data
public class ConnectorExecutionQueryDto {

    private Integer pageNum;

    private Integer pageSize;

    private String connectorCode;

    private String connectorType;

    private String toolName;

    /** success / failed / rejected */
    private String status;

    private String taskId;

    private Long userId;

}
