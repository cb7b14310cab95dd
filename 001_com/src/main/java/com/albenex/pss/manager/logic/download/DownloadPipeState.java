/*
 * Holds a snapshot of a pipe's stored byte count and its video info; both are set only in the
 * constructor and read through getters.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.VideoDownloadInfo;

/**
 * Inspectable state of {@link DownloadPipe}.
 */
public class DownloadPipeState {
    private long bytesWrittenToStorage;
    private VideoDownloadInfo videoInfo;

    public DownloadPipeState(long bytesWrittenToStorage, VideoDownloadInfo videoInfo) {
        this.bytesWrittenToStorage = bytesWrittenToStorage;
        this.videoInfo = videoInfo;
    }

    public long getBytesWrittenToStorage() {
        return bytesWrittenToStorage;
    }

    public VideoDownloadInfo getVideoInfo() {
        return videoInfo;
    }
}
