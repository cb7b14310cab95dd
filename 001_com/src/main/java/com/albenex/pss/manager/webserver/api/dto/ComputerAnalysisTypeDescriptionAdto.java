/*
 * Pairs one analysis type with a display name and description; instances fill the typeDescriptions
 * list of the analysis template carrier.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ComputerAnalysisJob;

public class ComputerAnalysisTypeDescriptionAdto {
    public ComputerAnalysisJob.AnalysisType analysisType;
    public String name;
    public String description;

    public ComputerAnalysisTypeDescriptionAdto(ComputerAnalysisJob.AnalysisType analysisType, String name, String description) {
        this.analysisType = analysisType;
        this.name = name;
        this.description = description;
    }

}
