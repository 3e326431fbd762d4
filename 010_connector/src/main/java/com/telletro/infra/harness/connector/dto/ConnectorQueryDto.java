/*
 * Carries the paging and filter options of the connector list. userId and orgId are set by the
 * controller from the signed-in account, never taken from the client.
 */
package com.telletro.infra.harness.connector.dto;

import lombok.Data;

/**
 * 连接器分页查询条件。
 */
@Data
public class ConnectorQueryDto {

    private Integer pageNum;

    private Integer pageSize;

    /** 连接器类型 */
    private String connectorType;

    /** 启用状态 */
    private Boolean enabled;

    /** 关键字（编码 / 名称 / 描述 / 主机摘要） */
    private String keyword;

    /** 仅看我的 */
    private Boolean onlyMine;

    private Long userId;

    private Long orgId;

}
