/*
 * Final pipeline event, carrying the run's elapsed time in milliseconds.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record PipelineCompleted(
    String pipelineId,
    long durationMs
) implements PipelineEvent {


    @Override
    public String getPipelineId() {
        return pipelineId;
    }
}
