/*
 * Lifecycle of a push upload: receiving files, post-processing, then processed.
 */
package com.albenex.pss.manager.logic.device;

public enum PushUploadState {
    UPLOAD_PENDING,
    POST_PROCESSING,
    PROCESSED;
}
