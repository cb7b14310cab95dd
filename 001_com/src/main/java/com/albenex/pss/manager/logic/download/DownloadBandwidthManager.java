/*
 * A contract that reports a maximum bandwidth as a long and a high-priority download flag.
 */
package com.albenex.pss.manager.logic.download;

public interface DownloadBandwidthManager {
    long getMaximumBandwidth();

    boolean isHighPriorityDownload();
}
