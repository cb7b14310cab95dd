/*
 * Carries the figures of the management overview report. ManagementReportGenerator fills them
 * through the setters, and ManagementReportHandler reads them back to write a single CSV data row.
 * Each average is stored as its own field rather than computed on read, so a caller that changes a
 * total must also set the matching average to keep the two consistent. Fields that the generator
 * skips, such as the video and recording figures when the count is zero, keep Java's default of 0.
 */
package com.albenex.pss.manager.model.reports.management;

import com.albenex.pss.manager.model.reports.Report;

import java.util.Date;

/**
 * Summary report.
 *
 */
public class ManagementReport extends Report {
   /**
    * Fixed serialization id. Java serialization uses it to match stored reports to this class, so
    * adding or removing fields can leave older stored instances incompatible with the id
    * unchanged.
    */
   private static final long serialVersionUID = 7863788353515085913L;

   /**
    * Video file count for the period, the divisor of averageVideoLength.
    */
   private int totalNumberOfVideos;
   /**
    * Summed video duration. It stays 0 when totalNumberOfVideos is 0, because the generator only
    * queries it after a positive count.
    */
   private long totalLengthOfVideos;
   /**
    * Integer quotient of totalLengthOfVideos over totalNumberOfVideos, cast to int. For example
    * 1000 / 3 gives 333, and the remainder is dropped.
    */
   private int averageVideoLength;
   private int numberOfIncidents;
   private int numberOfExportJobs;
   private int numberOfActiveDeviceOperators;
   private int numberOfActiveDevices;
   /**
    * Summed video size. It is written out through the handler's MB conversion.
    */
   private long totalStorageSizeOfVideos;
   private int numberOfVideoFailsQualityTest;
   private int numberOfPasswordRestrictionChange;
   private int numberOfDeviceKeyExport;
   private int numberOfPartialDownload;
   /**
    * Count of FOOTAGE_DELETION_REQUEST entries, taken from the non-video audit query. The CSV
    * shows it under the manual deletions column.
    */
   private int numberOfFootageDeletionRequests;
   /**
    * Count of FOOTAGE_DELETE audit entries, taken from the video audit query.
    */
   private int numberOfFileDeletedByPolicy;
   /**
    * Recording count for the period, the divisor of both recording averages.
    */
   private int numberOfRecordings;
   private long lengthOfRecordings;
   /**
    * lengthOfRecordings / numberOfRecordings as long integer division. For example 7 / 2 gives 3.
    */
   private long averageRecordingDuration;
   private long totalRecordingStorageSize;
   /**
    * totalRecordingStorageSize / numberOfRecordings, also truncated, and 0 when there are no
    * recordings.
    */
   private long averageRecordingSize;

   public int getNumberOfFileDeletedByPolicy() {
      return numberOfFileDeletedByPolicy;
   }

   public void setNumberOfFileDeletedByPolicy(int numberOfFileDeletedByPolicy) {
      this.numberOfFileDeletedByPolicy = numberOfFileDeletedByPolicy;
   }

   public int getTotalNumberOfVideos() {
      return totalNumberOfVideos;
   }

   public void setTotalNumberOfVideos(int totalNumberOfVideos) {
      this.totalNumberOfVideos = totalNumberOfVideos;
   }

   public long getTotalLengthOfVideos() {
      return totalLengthOfVideos;
   }

   public void setTotalLengthOfVideos(long totalLengthOfVideos) {
      this.totalLengthOfVideos = totalLengthOfVideos;
   }

   public int getAverageVideoLength() {
      return averageVideoLength;
   }

   public void setAverageVideoLength(int averageVideoLength) {
      this.averageVideoLength = averageVideoLength;
   }

   public int getNumberOfIncidents() {
      return numberOfIncidents;
   }

   public void setNumberOfIncidents(int numberOfIncidents) {
      this.numberOfIncidents = numberOfIncidents;
   }

   public int getNumberOfActiveDeviceOperators() {
      return numberOfActiveDeviceOperators;
   }

   public void setNumberOfActiveDeviceOperators(int numberOfActiveDeviceOperators) {
      this.numberOfActiveDeviceOperators = numberOfActiveDeviceOperators;
   }

   public int getNumberOfActiveDevices() {
      return numberOfActiveDevices;
   }

   public void setNumberOfActiveDevices(int numberOfActiveDevices) {
      this.numberOfActiveDevices = numberOfActiveDevices;
   }

   public long getTotalStorageSizeOfVideos() {
      return totalStorageSizeOfVideos;
   }

   public void setTotalStorageSizeOfVideos(long totalStorageSizeOfVideos) {
      this.totalStorageSizeOfVideos = totalStorageSizeOfVideos;
   }

   public int getNumberOfVideoFailsQualityTest() {
      return numberOfVideoFailsQualityTest;
   }

   public void setNumberOfVideoFailsQualityTest(int numberOfVideoFailsQualityTest) {
      this.numberOfVideoFailsQualityTest = numberOfVideoFailsQualityTest;
   }

   public int getNumberOfPasswordRestrictionChange() {
      return numberOfPasswordRestrictionChange;
   }

   public void setNumberOfPasswordRestrictionChange(int numberOfPasswordRestrictionChange) {
      this.numberOfPasswordRestrictionChange = numberOfPasswordRestrictionChange;
   }

   public int getNumberOfDeviceKeyExport() {
      return numberOfDeviceKeyExport;
   }

   public void setNumberOfDeviceKeyExport(int numberOfDeviceKeyExport) {
      this.numberOfDeviceKeyExport = numberOfDeviceKeyExport;
   }

   public int getNumberOfPartialDownload() {
      return numberOfPartialDownload;
   }

   public void setNumberOfPartialDownload(int numberOfPartialDownload) {
      this.numberOfPartialDownload = numberOfPartialDownload;
   }

   public int getNumberOfFootageDeletionRequests() {
      return numberOfFootageDeletionRequests;
   }

   public void setNumberOfFootageDeletionRequests(int numberOfFootageDeletionRequests) {
      this.numberOfFootageDeletionRequests = numberOfFootageDeletionRequests;
   }

   public int getNumberOfRecordings() {
      return numberOfRecordings;
   }

   public void setNumberOfRecordings(int numberOfRecordings) {
      this.numberOfRecordings = numberOfRecordings;
   }

   public long getLengthOfRecordings() {
      return lengthOfRecordings;
   }

   public void setLengthOfRecordings(long lengthOfRecordings) {
      this.lengthOfRecordings = lengthOfRecordings;
   }

   public long getAverageRecordingDuration() {
      return averageRecordingDuration;
   }

   public void setAverageRecordingDuration(long averageRecordingDuration) {
      this.averageRecordingDuration = averageRecordingDuration;
   }

   public long getTotalRecordingStorageSize() {
      return totalRecordingStorageSize;
   }

   public void setTotalRecordingStorageSize(long totalRecordingStorageSize) {
      this.totalRecordingStorageSize = totalRecordingStorageSize;
   }

   public long getAverageRecordingSize() {
      return averageRecordingSize;
   }

   public void setAverageRecordingSize(long averageRecordingSize) {
      this.averageRecordingSize = averageRecordingSize;
   }

   /**
    * Passes the period and version to Report; the other fields start at 0.
    */
   public ManagementReport(Date startTime, Date endTime, long version) {
      super(startTime, endTime, version);
   }

   public int getNumberOfExportJobs() {
      return numberOfExportJobs;
   }

   public void setNumberOfExportJobs(int numberOfExportJobs) {
      this.numberOfExportJobs = numberOfExportJobs;
   }

   /**
    * Package-private no-argument constructor, which ManagementReportGenerator uses. It leaves the
    * period and version unset, so the handler takes its dates from the job instead.
    */
   ManagementReport() {
   }
}
