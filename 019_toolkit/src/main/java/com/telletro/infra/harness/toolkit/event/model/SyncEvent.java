/*
 * Closed family of data-sync task events, each identified by its task id.
 */
package com.telletro.infra.harness.toolkit.event.model;

public sealed interface SyncEvent permits SyncStarted, SyncBatch, SyncCompleted, SyncError {
    String getSyncTaskId();
}
