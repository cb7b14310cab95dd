/*
 * Requests a screenshot from a video, identified by its id, at a numeric offset.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ScreenshotRequestAdto {
    public long videoId;
    public double offset;
}
