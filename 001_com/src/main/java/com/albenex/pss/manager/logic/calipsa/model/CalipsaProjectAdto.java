/*
 * Gson-bound transfer form of a project. Every value is a raw string except progress and the
 * exports list. CalipsaProject.from later parses the status and timestamps and drops exports.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CalipsaProjectAdto {

    public String videoID;
    public String projectName;
    public String videoAuthor;
    public String projectGroup;
    public String callbackAuthorizationURL;
    public String callbackRefreshTokenURL;
    public String callbackAnalysisUpdateURL;
    public String callbackExportUpdateURL;
    public String callbackVideoURL;
    public String callbacksAPIKey;
    /**
     * Gson reads this field from the JSON key "id" or "projectID", and writes it back as "id".
     */
    @SerializedName(value = "id", alternate = "projectID")
    public String projectID;
    /**
     * Must exactly match a CalipsaProjectStatus constant name for CalipsaProject.from or
     * AnalysisUpdate.from to succeed.
     */
    public String status;
    /**
     * Timestamps stay as text here and are parsed with Instant.parse during conversion.
     */
    public String projectCreatedTimestamp;
    public String analysisStartedTimestamp;
    public String analysisCompletedTimestamp;
    /**
     * A primitive, so a JSON body without progress leaves it at zero.
     */
    public int progress;
    public String analysisEstimatedCompletionTimestamp;
    public String webAppURL;
    /**
     * Neither constructor sets this, so it stays null unless Gson fills it from JSON.
     */
    public List<ExportUpdate> exports;

    public CalipsaProjectAdto() {
    }

    /**
     * Parameters start with videoId then callbacksAPIKey, an order unlike the field order. Since
     * all but progress are Strings, swapped arguments still compile, so pass them in the order
     * listed.
     */
    public CalipsaProjectAdto(String videoId,
                              String callbacksAPIKey,
                              String projectName,
                              String videoAuthor,
                              String projectGroup,
                              String callbackAuthorizationURL,
                              String callbackRefreshTokenURL,
                              String callbackAnalysisUpdateURL,
                              String callbackExportUpdateURL,
                              String callbackVideoURL,
                              String projectID,
                              String status,
                              String projectCreatedTimestamp,
                              String analysisStartedTimestamp,
                              String analysisCompletedTimestamp,
                              int progress,
                              String analysisEstimatedCompletionTimestamp,
                              String webAppURL) {
        this.videoID = videoId;
        this.callbacksAPIKey = callbacksAPIKey;
        this.projectName = projectName;
        this.videoAuthor = videoAuthor;
        this.projectGroup = projectGroup;
        this.callbackAuthorizationURL = callbackAuthorizationURL;
        this.callbackRefreshTokenURL = callbackRefreshTokenURL;
        this.callbackAnalysisUpdateURL = callbackAnalysisUpdateURL;
        this.callbackExportUpdateURL = callbackExportUpdateURL;
        this.callbackVideoURL = callbackVideoURL;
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
