/*
 * Colour range choices whose codec server id is the ordinal (UNSPECIFIED 0, MPEG 1, JPEG 2), each
 * with its matching ffmpeg name.
 */
package com.albenex.codecserver;

/*
    Colour range values as used by ffmpeg.
 */
public enum ColourRange {
    UNSPECIFIED,
    MPEG,
    JPEG;

    public int getCodecServerId() {
        return ordinal();
    }

    public String getFfmpegName() {
        switch (this) {
            case UNSPECIFIED:   return "unknown";
            case MPEG:          return "mpeg";
            case JPEG:          return "jpeg";
        }
        throw new Error("invalid enum value");
    }
}
