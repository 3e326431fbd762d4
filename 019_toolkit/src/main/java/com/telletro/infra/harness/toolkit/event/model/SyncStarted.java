/*
 * Sync event opening a task, recording the source and target types involved.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record SyncStarted(
    String syncTaskId,
    String sourceType,
    String targetType
) implements SyncEvent {

    @Override
    public String getSyncTaskId() {
        return syncTaskId;
    }
}
