/*
 * Pipeline event opening a run, linking the pipeline id to an operator id.
 */
package com.telletro.infra.harness.toolkit.event.model;

/** Pipeline 事件族 */
public record PipelineStarted(
    String pipelineId,
    String operatorId
) implements PipelineEvent {

    @Override
    public String getPipelineId() {
        return pipelineId;
    }
}
