package com.albenex.pss.manager.model;

/**
 * Sync state of an incident's changes with respect to transfer and commit.
 */
public enum IncidentSyncState {
    SYNCED, // Everything up to date everywhere.
    COMMIT_UNSYNCED, // Un-synced change but no transfer in progress.
    TRANSFERRING, // Un-synced change and transfer in progress.
    TRANSFERRED_UNSYNCED // Transfer done but the changes need to be committed.
}
