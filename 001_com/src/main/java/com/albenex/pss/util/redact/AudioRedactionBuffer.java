/*
 * Collects audio redaction effects for a time span; clear resets them.
 */
package com.albenex.pss.util.redact;

public interface AudioRedactionBuffer {
    void addRedaction(RedactFilterEffect redactionEffect, double startTime, Double endTime);

    void clear();
}
