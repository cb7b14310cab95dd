/*
 * Domain view of a project, built only through from, which copies a CalipsaProjectAdto field by
 * field. It turns the status string into a CalipsaProjectStatus and each timestamp string into an
 * Instant. Only webAppURL and callbacksAPIKey have setters; every other field is fixed after
 * creation. AnalysisUpdate.analysisUpdateFromUpdatedProject builds its snapshot from this class's
 * getters. equals and hashCode span all eighteen fields, including the callback key.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import com.google.common.base.Objects;

import java.time.Instant;

public class CalipsaProject {
    private String projectId;
    private String videoId;
    private String projectName;
    private String videoAuthor;
    private String projectGroup;
    private String callbackAuthorizationURL;
    private String callbackRefreshTokenURL;
    private String callbackAnalysisUpdateURL;
    private String callbackExportUpdateURL;
    private String callbackVideoURL;
    private CalipsaProjectStatus status;
    private Instant projectCreatedTimestamp;
    private Instant analysisStartedTimestamp;
    private Instant analysisCompletedTimestamp;
    private int progress;
    private Instant analysisEstimatedCompletionTimestamp;
    private String webAppURL;
    private String callbacksAPIKey;

    /**
     * The adto's exports list is not copied, so a project built here carries no export data.
     */
    public static CalipsaProject from(CalipsaProjectAdto adto) {
        CalipsaProject project = new CalipsaProject();
        project.projectId = adto.projectID;
        project.videoId = adto.videoID;
        project.projectName = adto.projectName;
        project.videoAuthor = adto.videoAuthor;
        project.projectGroup = adto.projectGroup;
        project.callbackAuthorizationURL = adto.callbackAuthorizationURL;
        project.callbackRefreshTokenURL = adto.callbackRefreshTokenURL;
        project.callbackAnalysisUpdateURL = adto.callbackAnalysisUpdateURL;
        project.callbackExportUpdateURL = adto.callbackExportUpdateURL;
        project.callbackVideoURL = adto.callbackVideoURL;
        // Case-sensitive: "PROCESSING" maps to PROCESSING, but "processing" or a null status
        // throws, and the whole conversion fails.
        project.status = CalipsaProjectStatus.valueOf(adto.status);
        // A missing timestamp stays null rather than failing; a present one must be ISO-8601 UTC
        // text, or parsing throws.
        project.projectCreatedTimestamp = adto.projectCreatedTimestamp != null ? Instant.parse(adto.projectCreatedTimestamp) : null;
        project.analysisStartedTimestamp = adto.analysisStartedTimestamp != null ? Instant.parse(adto.analysisStartedTimestamp) : null;
        project.analysisCompletedTimestamp = adto.analysisCompletedTimestamp != null ? Instant.parse(adto.analysisCompletedTimestamp) : null;
        // Copied as given; no range is enforced here.
        project.progress = adto.progress;
        project.analysisEstimatedCompletionTimestamp = adto.analysisEstimatedCompletionTimestamp != null ? Instant.parse(adto.analysisEstimatedCompletionTimestamp) : null;
        project.webAppURL = adto.webAppURL;
        project.callbacksAPIKey = adto.callbacksAPIKey;
        return project;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getVideoAuthor() {
        return videoAuthor;
    }

    public String getProjectGroup() {
        return projectGroup;
    }

    public String getCallbackAuthorizationURL() {
        return callbackAuthorizationURL;
    }

    public String getCallbackRefreshTokenURL() {
        return callbackRefreshTokenURL;
    }

    public String getCallbackAnalysisUpdateURL() {
        return callbackAnalysisUpdateURL;
    }

    public String getCallbackExportUpdateURL() {
        return callbackExportUpdateURL;
    }

    public String getCallbackVideoURL() {
        return callbackVideoURL;
    }

    public CalipsaProjectStatus getStatus() {
        return status;
    }

    public Instant getProjectCreatedTimestamp() {
        return projectCreatedTimestamp;
    }

    public Instant getAnalysisStartedTimestamp() {
        return analysisStartedTimestamp;
    }

    public Instant getAnalysisCompletedTimestamp() {
        return analysisCompletedTimestamp;
    }

    public int getProgress() {
        return progress;
    }

    public Instant getAnalysisEstimatedCompletionTimestamp() {
        return analysisEstimatedCompletionTimestamp;
    }

    public String getWebAppURL() {
        return webAppURL;
    }

    /**
     * webAppURL takes part in equals and hashCode, so changing it on a project used as a hash key
     * or stored in a hash set breaks later lookups.
     */
    public void setWebAppURL(String webAppURL) {
        this.webAppURL = webAppURL;
    }

    public String getCallbacksAPIKey() {
        return callbacksAPIKey;
    }

    /**
     * callbacksAPIKey also takes part in equals and hashCode, with the same effect on hashed
     * collections.
     */
    public void setCallbacksAPIKey(String callbacksAPIKey) {
        this.callbacksAPIKey = callbacksAPIKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CalipsaProject that = (CalipsaProject) o;
        // Progress is compared first as a primitive; status uses == since enum constants are
        // singletons.
        return getProgress() == that.getProgress() &&
                Objects.equal(getProjectId(), that.getProjectId()) &&
                Objects.equal(getVideoId(), that.getVideoId()) &&
                Objects.equal(getProjectName(), that.getProjectName()) &&
                Objects.equal(getVideoAuthor(), that.getVideoAuthor()) &&
                Objects.equal(getProjectGroup(), that.getProjectGroup()) &&
                Objects.equal(getCallbackAuthorizationURL(), that.getCallbackAuthorizationURL()) &&
                Objects.equal(getCallbackRefreshTokenURL(), that.getCallbackRefreshTokenURL()) &&
                Objects.equal(getCallbackAnalysisUpdateURL(), that.getCallbackAnalysisUpdateURL()) &&
                Objects.equal(getCallbackExportUpdateURL(), that.getCallbackExportUpdateURL()) &&
                Objects.equal(getCallbackVideoURL(), that.getCallbackVideoURL()) &&
                getStatus() == that.getStatus() &&
                Objects.equal(getProjectCreatedTimestamp(), that.getProjectCreatedTimestamp()) &&
                Objects.equal(getAnalysisStartedTimestamp(), that.getAnalysisStartedTimestamp()) &&
                Objects.equal(getAnalysisCompletedTimestamp(), that.getAnalysisCompletedTimestamp()) &&
                Objects.equal(getAnalysisEstimatedCompletionTimestamp(), that.getAnalysisEstimatedCompletionTimestamp()) &&
                Objects.equal(getWebAppURL(), that.getWebAppURL()) &&
                Objects.equal(getCallbacksAPIKey(), that.getCallbacksAPIKey());
    }

    @Override
    public int hashCode() {
        // Lists the same eighteen fields that equals compares, so equal projects hash alike.
        return Objects.hashCode(getProjectId(), getVideoId(), getProjectName(), getVideoAuthor(), getProjectGroup(), getCallbackAuthorizationURL(), getCallbackRefreshTokenURL(), getCallbackAnalysisUpdateURL(), getCallbackExportUpdateURL(), getCallbackVideoURL(), getStatus(), getProjectCreatedTimestamp(), getAnalysisStartedTimestamp(), getAnalysisCompletedTimestamp(), getProgress(), getAnalysisEstimatedCompletionTimestamp(), getWebAppURL(), getCallbacksAPIKey());
    }
}
