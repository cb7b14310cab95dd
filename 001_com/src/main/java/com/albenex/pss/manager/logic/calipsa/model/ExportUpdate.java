/*
 * Converts an incoming export-status DTO into a domain object with a typed enum status and parsed
 * Instant timestamps, then exposes the values through getters. After conversion only the status,
 * video URL and status description can change. Equality and hashing both cover all sixteen fields,
 * so two updates are equal only when every value matches.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import com.albenex.pss.manager.webserver.api.dto.calipsa.ExportUpdateAdto;
import com.google.common.base.Objects;

import java.time.Instant;

public class ExportUpdate {
    private String projectID;
    private String exportID;
    private String username;
    private String exportName;
    /**
     * Copied unchanged from the DTO; no unit conversion happens here, so these carry whatever
     * scale the sender used.
     */
    private long startTime;
    private long stopTime;
    private CalipsaExportStatus status;
    private String statusDescription;
    private Instant exportStartedTimestamp;
    private Instant exportCompletedTimestamp;
    private Instant exportEstimatedCompletionTimestamp;
    private int progress;
    private String videoURL;
    private String videoChecksum;
    private int videoDuration;
    private String thumbnailURL;

    /**
     * Builds through the implicit no-arg constructor and fills each field from the DTO. A null
     * adto fails with NullPointerException on the first field read. A bad status or timestamp
     * string aborts the whole conversion, because nothing here catches the exception.
     */
    public static ExportUpdate from(ExportUpdateAdto adto) {
        ExportUpdate exportUpdate = new ExportUpdate();
        exportUpdate.projectID = adto.projectID;
        exportUpdate.exportID = adto.exportID;
        exportUpdate.username = adto.username;
        exportUpdate.exportName = adto.exportName;
        exportUpdate.startTime = adto.startTime;
        exportUpdate.stopTime = adto.stopTime;
        // Enum.valueOf needs the exact constant name, case included. An unknown name throws
        // IllegalArgumentException and a null status throws NullPointerException.
        exportUpdate.status = CalipsaExportStatus.valueOf(adto.status);
        exportUpdate.statusDescription = adto.statusDescription;
        // Each timestamp is parsed only when present, so a missing value stays null. A present
        // string must be in the ISO instant format Instant.parse accepts, or a
        // DateTimeParseException is thrown.
        exportUpdate.exportStartedTimestamp = adto.exportStartedTimestamp != null ? Instant.parse(adto.exportStartedTimestamp) : null;
        exportUpdate.exportCompletedTimestamp = adto.exportCompletedTimestamp != null ? Instant.parse(adto.exportCompletedTimestamp) : null;
        exportUpdate.exportEstimatedCompletionTimestamp = adto.exportEstimatedCompletionTimestamp != null ? Instant.parse(adto.exportEstimatedCompletionTimestamp) : null;
        exportUpdate.progress = adto.progress;
        exportUpdate.videoURL = adto.videoURL;
        exportUpdate.videoChecksum = adto.videoChecksum;
        exportUpdate.videoDuration = adto.videoDuration;
        exportUpdate.thumbnailURL = adto.thumbnailURL;
        return exportUpdate;
    }

    public String getProjectID() {
        return projectID;
    }

    public String getExportID() {
        return exportID;
    }

    public String getUsername() {
        return username;
    }

    public String getExportName() {
        return exportName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public CalipsaExportStatus getStatus() {
        return status;
    }

    public Instant getExportStartedTimestamp() {
        return exportStartedTimestamp;
    }

    public Instant getExportCompletedTimestamp() {
        return exportCompletedTimestamp;
    }

    public Instant getExportEstimatedCompletionTimestamp() {
        return exportEstimatedCompletionTimestamp;
    }

    public int getProgress() {
        return progress;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getVideoChecksum() {
        return videoChecksum;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    /**
     * One of only three mutators. Changing status, video URL or description alters hashCode, so an
     * instance must not be mutated while it sits in a hash-based set or map.
     */
    public void setStatus(CalipsaExportStatus status) {
        this.status = status;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    /**
     * Primitives are compared with == and the enum status by identity. Every other field goes
     * through Guava's null-safe Objects.equal, so two nulls count as equal. The getClass check
     * means an instance never equals a subclass instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExportUpdate that = (ExportUpdate) o;
        return getStartTime() ==  that.getStartTime() && getStopTime() == that.getStopTime() && getProgress() == that.getProgress() && getVideoDuration() == that.getVideoDuration() && Objects.equal(getProjectID(), that.getProjectID()) && Objects.equal(getExportID(), that.getExportID()) && Objects.equal(getUsername(), that.getUsername()) && Objects.equal(getExportName(), that.getExportName()) && getStatus() == that.getStatus() && Objects.equal(getExportStartedTimestamp(), that.getExportStartedTimestamp()) && Objects.equal(getExportCompletedTimestamp(), that.getExportCompletedTimestamp()) && Objects.equal(getExportEstimatedCompletionTimestamp(), that.getExportEstimatedCompletionTimestamp()) && Objects.equal(getVideoURL(), that.getVideoURL()) && Objects.equal(getVideoChecksum(), that.getVideoChecksum()) && Objects.equal(getThumbnailURL(), that.getThumbnailURL()) && Objects.equal(getStatusDescription(), that.getStatusDescription());
    }

    /**
     * Hashes the same sixteen values that equals compares, which keeps the hashes of equal objects
     * equal. The long and int values are boxed to pass through Guava's varargs call.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getProjectID(), getExportID(), getUsername(), getExportName(), getStartTime(), getStopTime(), getStatus(), getExportStartedTimestamp(), getExportCompletedTimestamp(), getExportEstimatedCompletionTimestamp(), getProgress(), getVideoURL(), getVideoChecksum(), getVideoDuration(), getThumbnailURL(), getStatusDescription());
    }
}
