/*
 * Runs a cluster command locally and returns "ok" or a result code.
 */
package com.telletro.infra.harness.copilot.cluster;

public interface CopilotCommandReceiver {

    String handle(CopilotClusterCommand cmd);
}
