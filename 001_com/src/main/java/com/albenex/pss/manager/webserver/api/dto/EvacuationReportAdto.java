/*
 * Reports the outcome of an evacuation as a message plus whether the operation can be retried.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class EvacuationReportAdto {

    public boolean canRetry;

    public String message;

    public EvacuationReportAdto(boolean canRetry, String message) {
        this.canRetry = canRetry;
        this.message = message;
    }

}
