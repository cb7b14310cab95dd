/*
 * Lists the media kinds of a video file, each with the lowercase string sent to clients; only PDF
 * and OTHER allow a download in the player.
 */
package com.albenex.pss.manager.webserver.api.dto;

public enum VideoFileMediaType {
    VIDEO("video"), AUDIO("audio"), IMAGE("image"), PDF("pdf"), OTHER("other");

    private String mediaTypeString;

    VideoFileMediaType(String mediaTypeString) {
        this.mediaTypeString = mediaTypeString;
    }

    public String toMediaTypeString() {
        return mediaTypeString;
    }

    public boolean allowDownloadInPlayer() {
        return (this == PDF || this == OTHER);
    }
}
