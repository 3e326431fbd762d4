/*
 * A material file chosen for a task: its storage id (to download it) and file name (its name
 * under materials/ in the sandbox).
 */
package com.telletro.infra.harness.copilot.dto;

import lombok.Data;

@Data
public class CopilotMaterialFileDto {

    private String fileStorageId;

    private String fileName;
}
