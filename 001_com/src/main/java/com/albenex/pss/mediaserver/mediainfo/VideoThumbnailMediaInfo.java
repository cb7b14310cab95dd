package com.albenex.pss.mediaserver.mediainfo;

/**
 * Data for a video thumbnail image, if available.
 */
public class VideoThumbnailMediaInfo {
    /** Location of a setup frame that precedes the thumbnail frame. */
    public static class VideoThumbnailSetupFrame{
        public long offset;
        public int size;
    }
    /** Why a thumbnail is unavailable. */
    public enum ThumbnailUnavailableReason{ CANNOT_PARSE, TOO_BIG, AUDIO_ONLY, NO_VIDEO }

    public VideoStreamMediaInfo video;
    /**
     * Null when there are no setup frames, never an empty array.
     */
    public VideoThumbnailSetupFrame[] setup;
    public Long offset;
    public Integer size;
    public String file;
    /**
     * When set, the location fields are left unset.
     */
    public ThumbnailUnavailableReason error;

    public static VideoThumbnailMediaInfo forError(final ThumbnailUnavailableReason reason) {
        VideoThumbnailMediaInfo mi=new VideoThumbnailMediaInfo();
        mi.error=reason;
        return mi;
    }
}
