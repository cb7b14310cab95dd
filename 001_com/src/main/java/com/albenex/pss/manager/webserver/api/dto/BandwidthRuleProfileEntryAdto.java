/*
 * Holds one time window of a bandwidth rule: days of week, start and end times, a minimum priority
 * and a maximum rate in kbps. It is filled from a VdsRateLimitProfile.Entry or from another entry.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;

public class BandwidthRuleProfileEntryAdto {
    public int daysOfWeek;
    public int startTime;
    public int endTime;

    public int minPriority;
    public int maxRateKbps;

    public BandwidthRuleProfileEntryAdto() {
    }

    public BandwidthRuleProfileEntryAdto(VdsRateLimitProfile.Entry settings) {
        this.daysOfWeek = settings.daysOfWeek;
        this.startTime = settings.startTime;
        this.endTime = settings.endTime;
        this.minPriority = settings.minPriority;
        this.maxRateKbps = settings.maxRateKpbs;
    }

    /**
     * A field-by-field copy; every field is a primitive, so the copy shares nothing with the
     * source.
     */
    public BandwidthRuleProfileEntryAdto(BandwidthRuleProfileEntryAdto settings) {
        this.daysOfWeek = settings.daysOfWeek;
        this.startTime = settings.startTime;
        this.endTime = settings.endTime;
        this.minPriority = settings.minPriority;
        this.maxRateKbps = settings.maxRateKbps;
    }

    /**
     * E.g. with daysOfWeek 3, startTime 0, endTime 60, minPriority 1 and maxRateKbps 512, it
     * returns BandwidthRuleProfileEntryAdto{daysOfWeek=3, startTime=0, endTime=60, minPriority=1,
     * maxRateKbps=512}.
     */
    @Override
    public String toString() {
        return "BandwidthRuleProfileEntryAdto{" +
                "daysOfWeek=" + daysOfWeek +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", minPriority=" + minPriority +
                ", maxRateKbps=" + maxRateKbps +
                '}';
    }
}
