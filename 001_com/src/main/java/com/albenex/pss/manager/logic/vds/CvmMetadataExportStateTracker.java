/*
 * Holds one volatile flag, so a write from one thread is seen by readers on others, recording
 * whether metadata export has completed.
 */
package com.albenex.pss.manager.logic.vds;

public class CvmMetadataExportStateTracker {

    private volatile boolean metadataExportComplete;

    boolean isMetadataExportComplete() {
        return metadataExportComplete;
    }

    public void setMetadataExportComplete(boolean complete) {
        this.metadataExportComplete = complete;
    }

}
