/*
 * Holds four long timestamps, t0 through t3, exchanged during clock synchronisation.
 */
package com.albenex.devAgent.impl.dto;

public class ExternalAgentClockSyncDto {
    public long t0;
    public long t1;
    public long t2;
    public long t3;
}
