/*
 * Input naming the spec domain codes whose mapping is previewed.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.List;

import lombok.Data;

/** Spec 映射预览入参 */
@Data
public class CopilotSpecMapPreviewDto {
    private List<String> specDomainCodes;
}
