/*
 * Converts a CalipsaVideoResponse into a video URL plus an expiry string.
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaVideoResponse;

public class VideoResponseAdto {

    public String videoURL;

    public String expirationTimestamp;

    /**
     * Protected, so callers outside this package and its subclasses must build an instance through
     * the two-argument constructor or from.
     */
    protected VideoResponseAdto() {}

    public VideoResponseAdto(String videoUrl, String expirationTimestamp) {
        this.videoURL = videoUrl;
        this.expirationTimestamp = expirationTimestamp;
    }

    public static VideoResponseAdto from(CalipsaVideoResponse response) {
        return new VideoResponseAdto(response.getVideoUrl(), response.getExpirationTimestamp().toString());
    }

}
