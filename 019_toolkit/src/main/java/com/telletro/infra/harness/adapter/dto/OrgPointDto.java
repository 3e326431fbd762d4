/*
 * An organisation's points balance from the platform's billing service; state FAIL carries a reason.
 */
package com.telletro.infra.harness.adapter.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class OrgPointDto {
    private Long orgId;
    private BigDecimal points;
    private String state;
    private String failMessage;
}
