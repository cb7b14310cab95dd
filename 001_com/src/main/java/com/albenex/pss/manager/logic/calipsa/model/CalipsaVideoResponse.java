/*
 * Pairs a video URL with the instant at which it expires; the two-argument constructor sets both
 * and getters read them.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import java.time.Instant;

public class CalipsaVideoResponse {
    private String videoUrl;
    private Instant expirationTimestamp;

    /**
     * Leaves both fields null, and nothing else can set them.
     */
    public CalipsaVideoResponse() {
    }

    public CalipsaVideoResponse(String videoUrl, Instant expirationTimestamp) {
        this.videoUrl = videoUrl;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public Instant getExpirationTimestamp() {
        return expirationTimestamp;
    }
}
