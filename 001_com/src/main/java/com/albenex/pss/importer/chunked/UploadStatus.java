/*
 * Lifecycle states shared by chunks and files. hasFailed covers both failure states.
 */
package com.albenex.pss.importer.chunked;

public enum UploadStatus {
    Queued,
    InProgress,
    Uploaded,
    Complete,
    ReconstituteFailed,
    Failed;

    public boolean hasFailed() {
        return this == UploadStatus.ReconstituteFailed || this == UploadStatus.Failed;
    }
}
