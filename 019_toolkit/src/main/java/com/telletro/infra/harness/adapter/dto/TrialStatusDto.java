/*
 * Whether an organisation's trial period has ended, from the platform's billing service.
 */
package com.telletro.infra.harness.adapter.dto;

import lombok.Data;

@Data
public class TrialStatusDto {
    private Long orgId;
    private boolean trialExpired;
}
