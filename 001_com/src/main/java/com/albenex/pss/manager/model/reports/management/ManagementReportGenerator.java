/*
 * Computes every figure of a management overview report for a fixed period. generate() runs a
 * series of count and sum queries, each of which opens its own read-only Hibernate context and
 * closes it at once, and copies the results into a new ManagementReport. Video and recording
 * totals are queried only after a positive count, and each average is derived from the total and
 * the count. The instance keeps only the Logic and the period, so calling generate() again re-runs
 * every query against the current data.
 */
package com.albenex.pss.manager.model.reports.management;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.CollectionUtil;

import java.util.Date;

public final class ManagementReportGenerator {

  /**
   * Source of the read-only contexts that every query helper opens.
   */
  private final Logic logic;

  private final Date startTime;
  private final Date endTime;

  public ManagementReportGenerator(Logic logic, Date startTime, Date endTime) {
    this.logic = logic;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public ManagementReport generate() {

    ManagementReport summaryReport = new ManagementReport();

    // The count is taken first because it guards both the duration and size queries and is also
    // the divisor of the average.
    int count = countVideoFiles(startTime, endTime);
    summaryReport.setTotalNumberOfVideos(count);
    // When the count is 0 the length, average and storage fields keep 0, and the division below is
    // never reached.
    if (count > 0) {
      long length = sumVideoDuration(startTime, endTime);
      summaryReport.setTotalLengthOfVideos(length);
      // Long quotient narrowed to int. For example a length of 10,000 over 4 videos stores 2,500.
      summaryReport.setAverageVideoLength((int) (length / count));
      summaryReport.setTotalStorageSizeOfVideos(sumVideoSize(startTime, endTime));
    }

    int recordingsCount = countRecordingEntries(startTime, endTime);
    summaryReport.setNumberOfRecordings(recordingsCount);
    // Same guard for recordings: both averages divide by recordingsCount, so they only run when it
    // is at least 1.
    if (recordingsCount > 0) {
      long length = sumRecordingsDuration(startTime, endTime);
      summaryReport.setLengthOfRecordings(length);
      summaryReport.setAverageRecordingDuration(length / recordingsCount);
      long storageSize = sumRecordingsSize(startTime, endTime);
      summaryReport.setTotalRecordingStorageSize(storageSize);
      summaryReport.setAverageRecordingSize(storageSize / recordingsCount);
    }

    summaryReport.setNumberOfIncidents(this.countIncidents(startTime, endTime));
    summaryReport.setNumberOfExportJobs(this.findNumberOfExportJobs(startTime, endTime));
    summaryReport.setNumberOfActiveDeviceOperators(this.countOperators(startTime, endTime));
    summaryReport.setNumberOfActiveDevices(this.countDevices(startTime, endTime));
    // The next three counts and this one go through the non-video audit query with different event
    // types; the policy deletion count below uses the video audit query.
    summaryReport.setNumberOfVideoFailsQualityTest(
        this.countNonVideoAuditEntries(startTime, endTime, AuditEntry.EventType.VIDEO_FAILS_QUALITY_TEST));
    summaryReport.setNumberOfDeviceKeyExport(
        this.countNonVideoAuditEntries(startTime, endTime, AuditEntry.EventType.DEVICE_KEY_EXPORT));
    summaryReport.setNumberOfPartialDownload(
        this.countNonVideoAuditEntries(startTime, endTime, AuditEntry.EventType.SYSTEM_REMOVE_PARTIAL_DOWNLOAD));
    summaryReport.setNumberOfFootageDeletionRequests(
        this.countNonVideoAuditEntries(startTime, endTime, AuditEntry.EventType.FOOTAGE_DELETION_REQUEST));
    summaryReport.setNumberOfFileDeletedByPolicy(
        this.countVideoAuditEntries(startTime, endTime, AuditEntry.EventType.FOOTAGE_DELETE));
    return summaryReport;
  }

  /**
   * Counts export jobs whose creation time falls between startDate and endDate, across all owners,
   * including auto jobs that have completed, and only for the seven listed profile types.
   */
  private int findNumberOfExportJobs(Date startDate, Date endDate) {
    ExportJobFilter exportJobFilter = new ExportJobFilter();
    exportJobFilter.visibility = OwnedItemVisibility.FILTER_INCLUDE_ALL;
    exportJobFilter.includeCompletedAuto = true;
    // Export jobs whose profile type is not in this list are left out of the count, so adding a
    // new type means adding it here.
    exportJobFilter.profileTypes =
        CollectionUtil.list(
            ExportProfileType.VIDEO_DVD,
            ExportProfileType.VIDEO_MP4,
            ExportProfileType.EVIDENCE_EXPORT,
            ExportProfileType.XMP,
            ExportProfileType.FILE,
            ExportProfileType.PSS,
            ExportProfileType.GENETEC_CLEARANCE);
    // Both dates are converted with toInstant(), so a null start or end throws
    // NullPointerException here.
    exportJobFilter.createStartDateTime = startDate.toInstant();
    exportJobFilter.createEndDateTime = endDate.toInstant();
    // Try-with-resources closes the context after the count returns, and also when the query
    // throws.
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.exportJobs.count(exportJobFilter);
    }
  }

  /**
   * Passes true, false as the two flags, while sumVideoDuration passes false, false; the count and
   * the sums are therefore separate queries with their own flag values.
   */
  private int countVideoFiles(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.videoFiles.count(start, end, true, false);
    }
  }

  private int countIncidents(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.incidents.count(start, end);
    }
  }

  private int countOperators(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.videoFiles.countOperators(start, end);
    }
  }

  private int countDevices(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.videoFiles.countDevices(start, end);
    }
  }

  private int countNonVideoAuditEntries(Date start, Date end, AuditEntry.EventType eventType) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.auditEntries.countNonVideoAuditEntries(start, end, eventType);
    }
  }

  private int countVideoAuditEntries(Date start, Date end, AuditEntry.EventType eventType) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.auditEntries.countVideoAuditEntries(start, end, eventType);
    }
  }

  private long sumVideoDuration(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.videoFiles.sumDuration(start, end, false, false);
    }
  }

  private long sumVideoSize(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      // Takes three flags, all false, unlike the two-flag calls above.
      return ctxt.db.videoFiles.sumSize(start, end, false, false, false);
    }
  }

  /**
   * Recording count, the divisor that the generate() guard checks before sumRecordingsDuration and
   * sumRecordingsSize are called.
   */
  private int countRecordingEntries(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.videoFiles.countRecordings(start, end);
    }
  }

  private long sumRecordingsDuration(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.videoFiles.sumRecordingsDuration(start, end);
    }
  }

  private long sumRecordingsSize(Date start, Date end) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      return ctxt.db.videoFiles.sumRecordingsSize(start, end);
    }
  }
}
