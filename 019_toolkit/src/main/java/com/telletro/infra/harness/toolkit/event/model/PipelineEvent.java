/*
 * Closed family of pipeline lifecycle events, each keyed by its pipeline id.
 */
package com.telletro.infra.harness.toolkit.event.model;

public sealed interface PipelineEvent permits PipelineStarted, PipelineProgress, PipelineCompleted, PipelineFailed {
    String getPipelineId();
}
