/*
 * A control command sent from one node to the node that runs a task (abort, answer, followup,
 * steer). payload holds the command's DTO as JSON; createdAt is the sender's epoch milliseconds.
 */
package com.telletro.infra.harness.copilot.cluster;

import lombok.Data;

@Data
public class CopilotClusterCommand {

    private String id;

    private String type;

    private String taskId;

    private Long orgId;

    private String payload;

    private String fromNode;

    private long createdAt;
}
