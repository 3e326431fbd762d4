/*
 * Pipeline event reporting a failure through an error code and a readable message.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record PipelineFailed(
    String pipelineId,
    String errorCode,
    String message
) implements PipelineEvent {


    @Override
    public String getPipelineId() {
        return pipelineId;
    }
}
