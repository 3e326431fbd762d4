/*
 * Sync event reporting a failed sync task by error code and message.
 */
package com.telletro.infra.harness.toolkit.event.model;

public record SyncError(
    String syncTaskId,
    String errorCode,
    String message
) implements SyncEvent {


    @Override
    public String getSyncTaskId() {
        return syncTaskId;
    }
}
