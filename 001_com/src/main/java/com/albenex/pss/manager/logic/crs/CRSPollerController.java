/*
 * Lifecycle of the CRS download-and-import scheduler: start, then shutdown.
 */
package com.albenex.pss.manager.logic.crs;

public interface CRSPollerController {
    void start();
    void shutdown();
}
