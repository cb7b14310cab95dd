/*
 * An annotation request that also names the video stream it belongs to.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class EventAnnotationRequestAdto extends AnnotationRequestAdto {
    public String videoStreamId;
}
