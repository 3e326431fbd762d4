/*
 * A request to the platform's billing service to open a payment order for a points package.
 */
package com.telletro.infra.harness.adapter.dto;

import lombok.Data;

@Data
public class CreateOrderDto {
    private String subject;
    private String wayCode;
    /** 金额（分） */
    private Long amount;
    private Long packageId;
    private Long orgId;
    private Long payUserId;
    private String clientIp;
}
