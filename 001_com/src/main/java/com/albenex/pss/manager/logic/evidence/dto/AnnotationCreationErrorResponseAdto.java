/*
 * One annotation the server rejected: the reason, plus the submitted text, span and stream.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class AnnotationCreationErrorResponseAdto {
    public String reason;
    public String text;
    public double startMillisecond;
    public double endMillisecond;
    public String videoStreamId;
}
