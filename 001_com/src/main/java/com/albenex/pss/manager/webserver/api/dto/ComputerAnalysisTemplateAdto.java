/*
 * Groups an incident id, a local flag, a default analysis type and the described types on offer.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ComputerAnalysisJob;

import java.util.List;

public class ComputerAnalysisTemplateAdto {
    public long incidentId;
    public boolean isLocal;
    public ComputerAnalysisJob.AnalysisType defaultType;
    public List<ComputerAnalysisTypeDescriptionAdto> typeDescriptions;
}
