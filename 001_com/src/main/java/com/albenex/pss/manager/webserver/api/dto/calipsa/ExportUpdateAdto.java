/*
 * Carries one export status update for a project as public fields. The no-argument constructor
 * leaves every field at its default. The long constructor fills every field except
 * statusDescription.
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

public class ExportUpdateAdto {

    public String projectID;

    public String exportID;

    public String username;

    public String exportName;

    /**
     * startTime, stopTime, progress and videoDuration are primitive ints, so they default to 0
     * when left unset, while the String fields default to null.
     */
    public int startTime;

    public int stopTime;

    public String status;

    /**
     * The all-field constructor takes no argument for this field, so it stays null unless it is
     * assigned directly after construction.
     */
    public String statusDescription;

    public String exportStartedTimestamp;

    public String exportCompletedTimestamp;

    public String exportEstimatedCompletionTimestamp;

    public int progress;

    public String videoURL;

    public String videoChecksum;

    public int videoDuration;

    public String thumbnailURL;

    public ExportUpdateAdto() {}

    /**
     * Copies the arguments in declaration order but skips statusDescription, so status and
     * exportStartedTimestamp sit next to each other in the parameter list; callers must pass them
     * in that order.
     */
    public ExportUpdateAdto(String projectID, String exportID, String username,
                            String exportName, int startTime, int stopTime, String status,
                            String exportStartedTimestamp,
                            String exportCompletedTimestamp,
                            String exportEstimatedCompletionTimestamp,
                            int progress, String videoURL, String videoChecksum,
                            int videoDuration, String thumbnailURL) {
        this.projectID = projectID;
        this.exportID = exportID;
        this.username = username;
        this.exportName = exportName;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.status = status;
        this.exportStartedTimestamp = exportStartedTimestamp;
        this.exportCompletedTimestamp = exportCompletedTimestamp;
        this.exportEstimatedCompletionTimestamp = exportEstimatedCompletionTimestamp;
        this.progress = progress;
        this.videoURL = videoURL;
        this.videoChecksum = videoChecksum;
        this.videoDuration = videoDuration;
        this.thumbnailURL = thumbnailURL;
    }
}
