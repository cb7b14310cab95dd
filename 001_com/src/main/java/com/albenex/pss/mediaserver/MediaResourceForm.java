/*
 * Lists the forms in which a media resource can be requested, each tied to the short name used in
 * URLs. fromUrlName maps a URL name back to its form. The predicates sort forms for watermark
 * suppression and HLS playlist handling.
 */
package com.albenex.pss.mediaserver;

public enum MediaResourceForm {
    THUMBNAIL("thumb"),
    FREEZE_FRAME("frame"),
    PLAY_AUDIO("audio"),
    PLAY_AUDIO_WAV("audio-wav"),
    PLAY_VIDEO_JPEG("jpegjson"),
    PLAY_VIDEO_H264("h264json"),
    DASH_MANIFEST("dashm"),
    DASH_SEGMENT_INIT_VIDEO("dashiv"),
    DASH_SEGMENT_INIT_AUDIO("dashia"),
    DASH_SEGMENT_VIDEO("dashv"),
    DASH_SEGMENT_AUDIO("dasha"),
    DASH_VIDEO_PASSTHRU_SEGMENT("dashpss"),
    DASH_AUDIO_PASSTHRU_SEGMENT("dashpsa"),
    DASH_BLANK_SEGMENT_INIT_VIDEO("blankdashiv"),
    DASH_BLANK_SEGMENT_VIDEO("blankdashv"),
    VIDEO_FRAME_TIMES("frameTimes"),
    WEB_MP4("mp4"),
    WEB_FMP4("fmp4"),
    DOWNLOAD_MP4("dmp4"),
    DOWNLOAD_MP4_SIZE("dmp4-size"),
    DOWNLOAD_MP4_MP3("dmp4-mp3"),
    STATS("stats"),
    FAIL_ANALYSIS("failAnalysis"),
    METADATA("metadata"),
    PLAYER_METADATA("playerMetadata"),

    HLS_MAIN_PLAYLIST("hmp.m3u8"),
    HLS_VIDEO_PLAYLIST("hvp.m3u8"),
    HLS_AUDIO_PLAYLIST("hap.m3u8");


    private String urlName;

    private MediaResourceForm(String urlName) {
        this.urlName = urlName;
    }

    public String getUrlName() {
        return urlName;
    }

    /**
     * A linear, case-sensitive exact match. An unknown or null name returns null, because
     * equals(null) is false.
     */
    public static MediaResourceForm fromUrlName(String urlName) {
        for (MediaResourceForm rf : values()) {
            if (rf.urlName.equals(urlName)) {
                return rf;
            }
        }

        return null;
    }

    /**
     * Package-private, and true only for WEB_FMP4 and PLAY_VIDEO_JPEG.
     */
    boolean allowWatermarkSuppression() {
        return (this == WEB_FMP4) || (this == PLAY_VIDEO_JPEG);
    }

    public boolean isHlsPlaylist() {
        return (this == HLS_MAIN_PLAYLIST) || (this == HLS_VIDEO_PLAYLIST) || (this == HLS_AUDIO_PLAYLIST);
    }

    /**
     * Returns null for every form that isHlsPlaylist rejects.
     */
    public HlsPlaylistType toHlsPlaylistType() {
        switch (this) {
            case HLS_MAIN_PLAYLIST:
                return HlsPlaylistType.PRIMARY;
            case HLS_VIDEO_PLAYLIST:
                return HlsPlaylistType.VIDEO;
            case HLS_AUDIO_PLAYLIST:
                return HlsPlaylistType.AUDIO;

        }

        return null;
    }
}
