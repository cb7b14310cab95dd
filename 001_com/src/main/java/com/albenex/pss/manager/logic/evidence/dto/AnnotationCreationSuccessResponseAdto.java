/*
 * One created annotation as returned: its id, text, millisecond span, stream, creation instant and
 * creator's id and display name.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.time.Instant;

public class AnnotationCreationSuccessResponseAdto {
    public String annotationId;
    public String text;
    public double startMillisecond;
    public double endMillisecond;
    public String videoStreamId;
    public Instant creationTime;
    public String createdByUserId;
    public String createdByUserDisplayName;
}
