/*
 * Five states a download can be in, from queued to failed.
 */
package com.albenex.pss.manager.logic.calipsa.download;

public enum DownloadStatus {
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    FAILED
}
