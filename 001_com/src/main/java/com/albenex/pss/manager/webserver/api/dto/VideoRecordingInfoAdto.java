/*
 * Summarises a whole recording: start and end times, whether it spans several files, availability
 * and status flags, a count of footage by the same operator, and the play asset info.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;

public class VideoRecordingInfoAdto {

    public Date recordingStart;
    public Date recordingEnd;
    public boolean multiFileRecording;
    public boolean hasAddPermission;
    public boolean allVideosAvailable;
    public boolean isPrerecordOnly;
    public boolean isDownloading;
    public boolean isExpunged;
    public int sameOperatorFootageCount;
    public PlayRecordingAdto.PlayAssetInfo playAssetInfo;


    /**
     * Copies each of the ten arguments into its field with no checks, so null dates or a null
     * playAssetInfo stay null.
     */
    public VideoRecordingInfoAdto(Date recordingStart,
            Date recordingEnd,
            boolean multiFileRecording,
            boolean hasAddPermission,
            boolean allVideosAvailable,
            boolean isPrerecordOnly,
            boolean isDownloading,
            boolean isExpunged,
            int sameOperatorFootageCount,
            PlayRecordingAdto.PlayAssetInfo playAssetInfo) {
        this.recordingStart = recordingStart;
        this.recordingEnd = recordingEnd;
        this.multiFileRecording = multiFileRecording;
        this.hasAddPermission = hasAddPermission;
        this.allVideosAvailable = allVideosAvailable;
        this.isPrerecordOnly = isPrerecordOnly;
        this.isDownloading = isDownloading;
        this.isExpunged = isExpunged;
        this.sameOperatorFootageCount = sameOperatorFootageCount;
        this.playAssetInfo = playAssetInfo;
    }
}
