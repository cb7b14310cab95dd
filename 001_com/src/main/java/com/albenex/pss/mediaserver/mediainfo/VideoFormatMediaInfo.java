package com.albenex.pss.mediaserver.mediainfo;

import com.google.gson.annotations.SerializedName;

/**
 * Format info for an entire video source.
 * Stupid format name, I know.
 */
public class VideoFormatMediaInfo{
    /** Offset of the media data atom. */
    @SerializedName("mdatOffset") public Long moovOffset;
    /** Size of the media data atom. */
    @SerializedName("mdatSize")   public Integer moovSize;
}
