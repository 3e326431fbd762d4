/*
 * Holds one follow-up request: the message text, attached and material files, execution mode,
 * locator references, page catalog, and org and operator ids.
 */
package com.telletro.infra.harness.copilot.dto;

import com.telletro.infra.harness.copilot.enums.CopilotExecutionMode;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
public class CopilotFollowUpDto {

    /**
     * Validation rejects null, empty or whitespace-only messages.
     */
    @NotBlank(message = "消息内容不能为空")
    private String message;

    private List<CopilotAttachedFileDto> files;

    private List<CopilotMaterialFileDto> materialFiles;

    private CopilotExecutionMode executionMode;

    private List<CopilotLocatorReferenceDto> references;

    private List<CopilotPageCatalogDto> pageCatalog;

    private Long orgId;

    private Long operatorId;
}
