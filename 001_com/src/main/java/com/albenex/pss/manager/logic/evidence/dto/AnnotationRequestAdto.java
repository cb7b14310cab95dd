/*
 * One annotation to create: its text and its start and end offsets in milliseconds.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class AnnotationRequestAdto {
    public static final int MAX_TEXT_LENGTH = 5000;

    public String text;
    public double startMillisecond;
    public double endMillisecond;
}
