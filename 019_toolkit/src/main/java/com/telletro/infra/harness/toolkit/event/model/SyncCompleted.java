/*
 * Final sync event with elapsed milliseconds and the total number of records handled.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record SyncCompleted(
    String syncTaskId,
    long durationMs,
    int totalRecords
) implements SyncEvent {


    @Override
    public String getSyncTaskId() {
        return syncTaskId;
    }
}
