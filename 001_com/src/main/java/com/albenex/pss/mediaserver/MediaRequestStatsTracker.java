/*
 * Callback that receives a count, as a long, of media frames processed.
 */
package com.albenex.pss.mediaserver;

public interface MediaRequestStatsTracker {
    void trackMediaFramesProcessed(long count);
}
