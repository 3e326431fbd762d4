/*
 * A page query for an organisation's points movements at the platform's billing service.
 */
package com.telletro.infra.harness.adapter.dto;

import lombok.Data;

@Data
public class PointsDetailQueryDto {
    private Long orgId;
    private Integer pageNum;
    private Integer pageSize;
}
