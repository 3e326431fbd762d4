/*
 * A payment order's state from the platform's billing service, with the payment URL to render as a QR code.
 */
package com.telletro.infra.harness.adapter.dto;

import lombok.Data;

@Data
public class PayOrderWithQrcodeDto {
    private String orderId;
    private String subject;
    private Long amount;
    private Long packageId;
    private String wayCode;
    private String state;
    private String qrCodeUrl;
}
