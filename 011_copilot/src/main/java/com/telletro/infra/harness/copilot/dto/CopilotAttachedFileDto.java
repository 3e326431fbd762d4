/*
 * A local file attached to a task, by path (relative paths resolve against the task's work
 * directory) and display name.
 */
package com.telletro.infra.harness.copilot.dto;

import lombok.Data;

@Data
public class CopilotAttachedFileDto {

    private String path;

    private String name;
}
