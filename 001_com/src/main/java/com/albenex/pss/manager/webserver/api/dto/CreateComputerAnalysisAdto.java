/*
 * Identifies the device, incident and analysis type for a new computer analysis.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ComputerAnalysisJob;

public class CreateComputerAnalysisAdto {
    public String deviceLongId;
    public long incidentId;
    public ComputerAnalysisJob.AnalysisType analysisType;
}
