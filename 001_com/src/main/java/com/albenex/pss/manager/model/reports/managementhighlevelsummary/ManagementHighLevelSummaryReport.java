/*
 * Holds the figures of one management summary report as plain mutable fields with getters and
 * setters. The generator fills each field through the setters in generate(), and the handler reads
 * them back through the getters to write one CSV data row. No setter checks its value, so any
 * range a field keeps comes only from how the generator computes it, and every field reads zero
 * until it is set.
 */
package com.albenex.pss.manager.model.reports.managementhighlevelsummary;

/**
 * Contains all data for the management high level summary report.
 *
 */
public class ManagementHighLevelSummaryReport {
    /**
     * Visible devices that were never seen, or were last seen within 365 days of the moment the
     * generator was built.
     */
    private long numberOfCameras;
    /**
     * Share of numberOfCameras that the device query counts as active in the period; the generator
     * sets 0 instead of dividing when numberOfCameras is 0.
     */
    private double percentageActiveCameras; // 0 - 100 %
    /**
     * Users holding the configured agent role, as counted by the user query for the period.
     */
    private long numberOfAgents;
    private double percentageActiveAgents; // 0 - 100%
    /**
     * Summed recording duration in the period, converted from ticks to hours by the generator.
     */
    private double totalDurationOfRecordings; // e.g. 14,765 hours
    /**
     * Divided by the active camera count, not numberOfCameras, so 58 hours over 10 active cameras
     * gives 5.8; it is 0 when no camera is active.
     */
    private double averageVideoRecordingTime; // e.g. 5.8 hours per camera
    /**
     * Uses the same active-camera denominator as the average recording time, e.g. 610 MB over 10
     * active cameras gives 61.
     */
    private double averageVideoSizeMb; // e.g. 61MB per camera
    /**
     * Stored in decimal megabytes (bytes / 1,000,000) even though the example is given in GB, so
     * 34.78GB is held as 34,780.
     */
    private double totalVideoSizeMonthMb; // e.g. how much video has been recorded? 34.78GB
    private double totalVideoDeletedSizeMonthMb; // e.g. how much video auto-deleted? 30.63GB
    /**
     * Recorded megabytes minus auto-deleted megabytes, e.g. 34,780 - 30,630 = 4,150; it goes
     * negative when more was deleted than recorded.
     */
    private double changeInStorageOccupancyMonthMb; // e.g. 4.15GB
    /**
     * The change converted back to bytes and taken against the maximum footage storage bytes, so
     * 4,150 MB of 300,000,000,000 bytes gives about 1.38.
     */
    private double percentageChangeInStorageOccupancy; // e.g. 1.38%
    /**
     * Used footage bytes over maximum footage bytes, times 100.
     */
    private double diskSaturationPercentage; // e.g. of entire storage
    /**
     * The legal, admin and education shares each divide by all videos in incidents of the period,
     * so they need not add up to 100 when the incident field holds other values.
     */
    private double percentageVideosExportedForLegal; // e.g. of those exported (most recent month)
    private double percentageVideosExportedForAdmin;
    private double percentageVideosExportedForEducation;
    /**
     * The six after-N-months shares divide by all videos ever added to incidents, not only those
     * of the period; the 1-month bucket has no lower bound and the 6-months bucket covers
     * everything beyond 5 months.
     */
    private double percentageVideosExportedAfter1Month;
    private double percentageVideosExportedAfter2Months;
    private double percentageVideosExportedAfter3Months;
    private double percentageVideosExportedAfter4Months;
    private double percentageVideosExportedAfter5Months;
    private double percentageVideosExportedAfter6Months;

    public long getNumberOfCameras() {
        return numberOfCameras;
    }

    public void setNumberOfCameras(long numberOfCameras) {
        this.numberOfCameras = numberOfCameras;
    }

    public double getPercentageActiveCameras() {
        return percentageActiveCameras;
    }

    public void setPercentageActiveCameras(double percentageActiveCameras) {
        this.percentageActiveCameras = percentageActiveCameras;
    }

    public long getNumberOfAgents() {
        return numberOfAgents;
    }

    public void setNumberOfAgents(long numberOfAgents) {
        this.numberOfAgents = numberOfAgents;
    }

    public double getPercentageActiveAgents() {
        return percentageActiveAgents;
    }

    public void setPercentageActiveAgents(double percentageActiveAgents) {
        this.percentageActiveAgents = percentageActiveAgents;
    }

    public double getTotalDurationOfRecordings() {
        return totalDurationOfRecordings;
    }

    public void setTotalDurationOfRecordings(double totalDurationOfRecordings) {
        this.totalDurationOfRecordings = totalDurationOfRecordings;
    }

    public double getAverageVideoRecordingTime() {
        return averageVideoRecordingTime;
    }

    public void setAverageVideoRecordingTime(double averageVideoRecordingTime) {
        this.averageVideoRecordingTime = averageVideoRecordingTime;
    }

    public double getAverageVideoSizeMb() {
        return averageVideoSizeMb;
    }

    public void setAverageVideoSizeMb(double averageVideoSizeMb) {
        this.averageVideoSizeMb = averageVideoSizeMb;
    }

    public double getTotalVideoSizeMonthMb() {
        return totalVideoSizeMonthMb;
    }

    public void setTotalVideoSizeMonthMb(double totalVideoSizeMonthMb) {
        this.totalVideoSizeMonthMb = totalVideoSizeMonthMb;
    }

    public double getTotalVideoDeletedSizeMonthMb() {
        return totalVideoDeletedSizeMonthMb;
    }

    public void setTotalVideoDeletedSizeMonthMb(double totalVideoDeletedSizeMonthMb) {
        this.totalVideoDeletedSizeMonthMb = totalVideoDeletedSizeMonthMb;
    }

    public double getChangeInStorageOccupancyMonthMb() {
        return changeInStorageOccupancyMonthMb;
    }

    public void setChangeInStorageOccupancyMonthMb(double changeInStorageOccupancyMonthMb) {
        this.changeInStorageOccupancyMonthMb = changeInStorageOccupancyMonthMb;
    }

    public double getPercentageChangeInStorageOccupancy() {
        return percentageChangeInStorageOccupancy;
    }

    public void setPercentageChangeInStorageOccupancy(double percentageChangeInStorageOccupancy) {
        this.percentageChangeInStorageOccupancy = percentageChangeInStorageOccupancy;
    }

    public double getDiskSaturationPercentage() {
        return diskSaturationPercentage;
    }

    public void setDiskSaturationPercentage(double diskSaturationPercentage) {
        this.diskSaturationPercentage = diskSaturationPercentage;
    }

    public double getPercentageVideosExportedForLegal() {
        return percentageVideosExportedForLegal;
    }

    public void setPercentageVideosExportedForLegal(double percentageVideosExportedForLegal) {
        this.percentageVideosExportedForLegal = percentageVideosExportedForLegal;
    }

    public double getPercentageVideosExportedForAdmin() {
        return percentageVideosExportedForAdmin;
    }

    public void setPercentageVideosExportedForAdmin(double percentageVideosExportedForAdmin) {
        this.percentageVideosExportedForAdmin = percentageVideosExportedForAdmin;
    }

    public double getPercentageVideosExportedForEducation() {
        return percentageVideosExportedForEducation;
    }

    public void setPercentageVideosExportedForEducation(double percentageVideosExportedForEducation) {
        this.percentageVideosExportedForEducation = percentageVideosExportedForEducation;
    }

    public double getPercentageVideosExportedAfter1Month() {
        return percentageVideosExportedAfter1Month;
    }

    public void setPercentageVideosExportedAfter1Month(double percentageVideosExportedAfter1Month) {
        this.percentageVideosExportedAfter1Month = percentageVideosExportedAfter1Month;
    }

    public double getPercentageVideosExportedAfter2Months() {
        return percentageVideosExportedAfter2Months;
    }

    public void setPercentageVideosExportedAfter2Months(double percentageVideosExportedAfter2Months) {
        this.percentageVideosExportedAfter2Months = percentageVideosExportedAfter2Months;
    }

    public double getPercentageVideosExportedAfter3Months() {
        return percentageVideosExportedAfter3Months;
    }

    public void setPercentageVideosExportedAfter3Months(double percentageVideosExportedAfter3Months) {
        this.percentageVideosExportedAfter3Months = percentageVideosExportedAfter3Months;
    }

    public double getPercentageVideosExportedAfter4Months() {
        return percentageVideosExportedAfter4Months;
    }

    public void setPercentageVideosExportedAfter4Months(double percentageVideosExportedAfter4Months) {
        this.percentageVideosExportedAfter4Months = percentageVideosExportedAfter4Months;
    }

    public double getPercentageVideosExportedAfter5Months() {
        return percentageVideosExportedAfter5Months;
    }

    public void setPercentageVideosExportedAfter5Months(double percentageVideosExportedAfter5Months) {
        this.percentageVideosExportedAfter5Months = percentageVideosExportedAfter5Months;
    }

    public double getPercentageVideosExportedAfter6Months() {
        return percentageVideosExportedAfter6Months;
    }

    public void setPercentageVideosExportedAfter6Months(double percentageVideosExportedAfter6Months) {
        this.percentageVideosExportedAfter6Months = percentageVideosExportedAfter6Months;
    }
}
