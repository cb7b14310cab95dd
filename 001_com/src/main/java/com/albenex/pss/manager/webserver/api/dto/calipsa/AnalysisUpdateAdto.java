/*
 * Carries one analysis progress update for a project as plain public fields. The no-argument
 * constructor leaves every field at its default, for filling field by field. The all-field
 * constructor copies its eight arguments in declaration order.
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

public class AnalysisUpdateAdto {

    public String projectID;

    public String status;

    public String projectCreatedTimestamp;

    public String analysisStartedTimestamp;

    public String analysisCompletedTimestamp;

    /**
     * Progress is a primitive int, so an update that never sets it reads as 0 rather than null,
     * unlike every String field here.
     */
    public int progress;

    public String analysisEstimatedCompletionTimestamp;

    public String webAppURL;

    public AnalysisUpdateAdto() {}

    public AnalysisUpdateAdto(String projectID, String status, String projectCreatedTimestamp,
                              String analysisStartedTimestamp, String analysisCompletedTimestamp, int progress,
                              String analysisEstimatedCompletionTimestamp, String webAppURL) {
        this.projectID = projectID;
        this.status = status;
        this.projectCreatedTimestamp = projectCreatedTimestamp;
        this.analysisStartedTimestamp = analysisStartedTimestamp;
        this.analysisCompletedTimestamp = analysisCompletedTimestamp;
        this.progress = progress;
        this.analysisEstimatedCompletionTimestamp = analysisEstimatedCompletionTimestamp;
        this.webAppURL = webAppURL;
    }
}
