/*
 * Sync event reporting one batch's size together with a processed-record count for the task.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record SyncBatch(
    String syncTaskId,
    int batchSize,
    int processedCount
) implements SyncEvent {


    @Override
    public String getSyncTaskId() {
        return syncTaskId;
    }
}
