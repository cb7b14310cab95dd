/*
 * Counters a worker reports for footage bytes written and media frames processed.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class LiveStatsWorkerReportAdto {
    public long footageBytesWritten;
    public long mediaFramesProcessed;
}
