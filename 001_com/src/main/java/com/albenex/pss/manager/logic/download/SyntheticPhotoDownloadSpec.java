/*
 * Pairs a source video with the millisecond offset at which a still frame is taken, and the same
 * offset dates the photo from the video's start.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.VideoFile;

public class SyntheticPhotoDownloadSpec {
    private final VideoFile sourceVideo;
    private final long offsetMs;

    public SyntheticPhotoDownloadSpec(VideoFile sourceVideo, long offsetMs) {
        this.sourceVideo = sourceVideo;
        this.offsetMs = offsetMs;
    }

    public VideoFile getSourceVideo() {
        return sourceVideo;
    }

    public long getOffsetMs() {
        return offsetMs;
    }
}
