/*
 * Carries soul, user and policy texts and a nullable policy flag.
 */
package com.telletro.infra.harness.copilot.dto;

import lombok.Data;

@Data
public class CopilotSoulUpdateDto {
    private String soulContent;
    private String userContent;
    private String policyContent;
    private Integer policyEnabled;
}
