/*
 * Pipeline event reporting an integer progress value plus a message for one pipeline.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record PipelineProgress(
    String pipelineId,
    int progress,
    String message
) implements PipelineEvent {


    @Override
    public String getPipelineId() {
        return pipelineId;
    }
}
