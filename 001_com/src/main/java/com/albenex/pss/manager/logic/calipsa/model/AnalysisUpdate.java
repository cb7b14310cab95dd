/*
 * Immutable snapshot of a project's analysis state, built either from a CalipsaProject or from an
 * AnalysisUpdateAdto whose status and timestamps arrive as strings. The adto path converts the
 * status by enum name and parses each timestamp text into an Instant, keeping nulls as null.
 * equals and hashCode use the same eight fields, so two updates are equal only when every value
 * matches.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import com.albenex.pss.manager.webserver.api.dto.calipsa.AnalysisUpdateAdto;
import com.google.common.base.Objects;

import java.time.Instant;

public class AnalysisUpdate {
    private final String projectID;
    private final CalipsaProjectStatus status;
    private final Instant projectCreatedTimestamp;
    private final Instant analysisStartedTimestamp;
    private final Instant analysisCompletedTimestamp;
    private final int progress;
    private final Instant analysisEstimatedCompletionTimestamp;
    private final String webAppURL;

    private AnalysisUpdate(String projectID, CalipsaProjectStatus status, Instant projectCreatedTimestamp,
                           Instant analysisStartedTimestamp, Instant analysisCompletedTimestamp, int progress,
                           Instant analysisEstimatedCompletionTimestamp, String webAppURL) {
        this.projectID = projectID;
        this.status = status;
        this.projectCreatedTimestamp = projectCreatedTimestamp;
        this.analysisStartedTimestamp = analysisStartedTimestamp;
        this.analysisCompletedTimestamp = analysisCompletedTimestamp;
        this.progress = progress;
        this.analysisEstimatedCompletionTimestamp = analysisEstimatedCompletionTimestamp;
        this.webAppURL = webAppURL;
    }

    public static AnalysisUpdate analysisUpdateFromUpdatedProject(CalipsaProject result) {
        // Copies values already typed by CalipsaProject, with no parsing; the project must be
        // non-null.
        return new AnalysisUpdate(
                result.getProjectId(),
                result.getStatus(),
                result.getProjectCreatedTimestamp(),
                result.getAnalysisStartedTimestamp(),
                result.getAnalysisCompletedTimestamp(),
                result.getProgress(),
                result.getAnalysisEstimatedCompletionTimestamp(),
                result.getWebAppURL());
    }

    public static AnalysisUpdate from(AnalysisUpdateAdto adto) {
        // valueOf is case-sensitive: "COMPLETE" maps to COMPLETE, while "complete" throws
        // IllegalArgumentException and a null status throws NullPointerException. Each non-null
        // timestamp must be ISO-8601 text in UTC such as yyyy-MM-ddTHH:mm:ssZ, or Instant.parse
        // throws DateTimeParseException and no update is built.
        return new AnalysisUpdate(
                adto.projectID,
                CalipsaProjectStatus.valueOf(adto.status),
                adto.projectCreatedTimestamp != null ? Instant.parse(adto.projectCreatedTimestamp) : null,
                adto.analysisStartedTimestamp != null ? Instant.parse(adto.analysisStartedTimestamp) : null,
                adto.analysisCompletedTimestamp != null ? Instant.parse(adto.analysisCompletedTimestamp) : null,
                adto.progress,
                adto.analysisEstimatedCompletionTimestamp != null ? Instant.parse(adto.analysisEstimatedCompletionTimestamp) : null,
                adto.webAppURL
        );
    }

    public String getProjectID() {
        return projectID;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AnalysisUpdate that = (AnalysisUpdate) o;
        // Progress is compared first as a cheap primitive check; status uses == because each enum
        // constant has a single instance.
        return getProgress() == that.getProgress() &&
                Objects.equal(getProjectID(), that.getProjectID()) &&
                getStatus() == that.getStatus() &&
                Objects.equal(getProjectCreatedTimestamp(), that.getProjectCreatedTimestamp()) &&
                Objects.equal(getAnalysisStartedTimestamp(), that.getAnalysisStartedTimestamp()) &&
                Objects.equal(getAnalysisCompletedTimestamp(), that.getAnalysisCompletedTimestamp()) &&
                Objects.equal(getAnalysisEstimatedCompletionTimestamp(), that.getAnalysisEstimatedCompletionTimestamp()) &&
                Objects.equal(getWebAppURL(), that.getWebAppURL());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal updates always share a hash code.
        return Objects.hashCode(getProjectID(), getStatus(), getProjectCreatedTimestamp(),
                getAnalysisStartedTimestamp(), getAnalysisCompletedTimestamp(), getProgress(),
                getAnalysisEstimatedCompletionTimestamp(), getWebAppURL());
    }
}
