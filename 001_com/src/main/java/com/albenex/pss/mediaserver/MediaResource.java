/*
 * Holds one video source together with its playback permission, its known thumbnail offsets, a
 * download file name and the most recent video progress graph. getThumbnailOffset snaps a
 * requested time to the nearest known offset, and returns a sentinel when no offsets are known.
 * getDefaultThumbnailOffset derives a fallback offset from a duration.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.response.OutputProgressGraph;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;

import java.util.Collections;
import java.util.List;

public class MediaResource {

    /**
     * Sentinel returned by getThumbnailOffset when the offsets list is null or empty.
     */
    public static final double THUMBNAIL_OFFSET_USE_DEFAULT = -42.42;
    public static final double THUMBNAIL_OFFSET_DEFAULT_PERCENT = 20;
    public static final double THUMBNAIL_OFFSET_DEFAULT_MIN = 5;

    public RandomAccessVideoSource source;
    public boolean allowPlay;
    public List<Double> thumbnailOffsets;
    public String downloadFileName;
    private OutputProgressGraph lastVideoProgressGraph;

    /**
     * Thumbnails are permitted even without allowPlay; every other form needs allowPlay.
     */
    public boolean isFormPermitted(MediaResourceForm form) {
        return (form == MediaResourceForm.THUMBNAIL) || allowPlay;
    }

    /**
     * binarySearch requires thumbnailOffsets sorted ascending. Example: offsets [2, 10] and
     * request 7 give index -2 and higher 1; |7-10|=3 is not below |7-2|=5, so 2 is returned. Ties
     * go to the lower offset.
     */
    public double getThumbnailOffset(double requestedOffset) {
        if ((thumbnailOffsets == null) || thumbnailOffsets.size() == 0) {
            // unknown thumbnail offsets
            return THUMBNAIL_OFFSET_USE_DEFAULT;
        }
        
        int index = Collections.binarySearch(thumbnailOffsets, requestedOffset);

        if (index >= 0) {
            return requestedOffset;
        }

        // find ceiling
        int higher = -(1 + index);
        
        // A higher of 0 means the request lies below every offset; a higher equal to size fails
        // the bound check and falls through to the last offset.
        if (higher == 0) {
            return thumbnailOffsets.get(0);
        } else if ((higher < thumbnailOffsets.size()) && (Math.abs(requestedOffset - thumbnailOffsets.get(higher)) < Math.abs(requestedOffset - thumbnailOffsets.get(higher - 1)))) {
            return thumbnailOffsets.get(higher);
        }

        return thumbnailOffsets.get(higher - 1);
    }

    /**
     * Example: a duration of 100 gives 20, a duration of 10 gives max(5, 2) = 5, and a null
     * duration or one under 5 gives 0.
     */
    public static double getDefaultThumbnailOffset(Double sourceDuration) {
        if ((sourceDuration == null) || (sourceDuration < THUMBNAIL_OFFSET_DEFAULT_MIN)) {
            return 0;
        }

        return Math.max(THUMBNAIL_OFFSET_DEFAULT_MIN, sourceDuration * THUMBNAIL_OFFSET_DEFAULT_PERCENT / 100);
    }

    public OutputProgressGraph getLastVideoProgressGraph() {
        return lastVideoProgressGraph;
    }

    public void setLastVideoProgressGraph(OutputProgressGraph lastVideoProgressGraph) {
        this.lastVideoProgressGraph = lastVideoProgressGraph;
    }

    @Override
    public String toString() {
        return source + (allowPlay ? " (play)" : " (noplay)");
    }
}
