/*
 * Produces the management overview CSV. createReport builds the figures with
 * ManagementReportGenerator for the job's period, then calls doReport, which writes the title,
 * dates, day count and report time to the data writer and writes one header row and one matching
 * value row to the main writer. The job is then marked ready with CSV as its only format, or
 * marked failed if writing throws. getMaxBytesUsedEstimate scales a fixed base by the number of
 * sites.
 */
package com.albenex.pss.manager.model.reports.management;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class ManagementReportHandler extends ReportHandler {

  private static final Log LOG = Log.makeLog();

  @Override
  public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
    session.progressChanged(null, "Initialising...");

    // Runs before the try block, so an exception from the generator's queries propagates out of
    // createReport rather than reaching the catch below.
    ManagementReport report =
        new ManagementReportGenerator(logic, job.getSystemStartDateTime(), job.getSystemEndDateTime()).generate();

    try {
      session.progressChanged(null, "Writing out report...");

      // Elapsed time is logged in whole seconds by integer division. For example 2,500 ms logs as
      // 2.
      long start = System.currentTimeMillis();
      doReport(report, job, reportDir, logic);
      LOG.info("Management overview report completed in %ss", (System.currentTimeMillis() - start) / 1000);

      job.setAvailableFormats(ReportJob.ReportFormat.CSV);
      job.reportReady();
    }
    catch (Throwable t) {
      LOG.error(t, "Error creating report");
      job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
    }

    return job;
  }

  private void doReport(ManagementReport report, ReportJob job, ReportFileStore reportDir, Logic logic)
      throws IOException {

    try (CSVWriter writer = createCsvWriter(reportDir, job);
        CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {

      // Both dates are converted to the server's local date, so the period and day count follow
      // server-local days.
      LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
      LocalDate endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());

      UiBundle.Accessor uiBundle = logic.getServerBundle();

      dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportManagementTitle)});
      dataWriter.writeNext(
          new String[]{uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(startDate)});
      // The day count is inclusive: a start on the 1st and an end on the 7th gives until(...) = 6,
      // plus 1, so 7 days.
      dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",
          formatCsvDate(endDate), "(" + (startDate.until(endDate, ChronoUnit.DAYS) + 1) + " "
          + uiBundle.getString(UiBundle.Key.ReportDays) + ")"});
      dataWriter.writeNext(
          new String[]{uiBundle.getString(UiBundle.Key.ReportManagementReportTime) + ":",
              uiBundle.formatTime(job.getReportTime())});

      // 1048576 as a double, passed as the second argument of every getBytesAsString call below.
      final double megaBytes = 1024 * 1024;
      // The sixteen column headers must stay in the same order as the sixteen values in the next
      // row; inserting a column means editing both rows at the same position.
      writer.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportManagementReportRecordingsTotal),
          uiBundle.getString(UiBundle.Key.ReportManagementReportRecordingsLength),
          uiBundle.getString(UiBundle.Key.ReportManagementReportRecordingsMB),
          uiBundle.getString(UiBundle.Key.ReportManagementReportAvgRecordingLength),
          uiBundle.getString(UiBundle.Key.ReportManagementReportAvgRecordingMB),
          uiBundle.getString(UiBundle.Key.ReportManagementReportMediaItemsTotal),
          uiBundle.getString(UiBundle.Key.ReportManagementReportMediaItemsLength),
          uiBundle.getString(UiBundle.Key.ReportManagementReportMediaItemsMB),
          uiBundle.getString(UiBundle.Key.ReportManagementReportMediaDeletionsManual),
          uiBundle.getString(UiBundle.Key.ReportManagementReportMediaDeletionsPolicy),
          uiBundle.getString(UiBundle.Key.ReportManagementReportIncidents),
          uiBundle.getString(UiBundle.Key.ReportManagementReportExports),
          uiBundle.getString(UiBundle.Key.ReportManagementActiveDeviceOperators),
          uiBundle.getString(UiBundle.Key.ReportManagementActiveDevices),
          uiBundle.getString(UiBundle.Key.ReportManagementVideoTestFailures),
          uiBundle.getString(UiBundle.Key.ReportManagementDeviceKeyExports)});
      // Counts become strings by concatenation with an empty string, while lengths and sizes go
      // through the inherited formatters, with sizes taking the megabyte divisor.
      writer.writeNext(new String[]{report.getNumberOfRecordings() + "",
          getLengthAsString(report.getLengthOfRecordings()),
          getBytesAsString(report.getTotalRecordingStorageSize(), megaBytes),
          getLengthAsString(report.getAverageRecordingDuration()),
          getBytesAsString(report.getAverageRecordingSize(), megaBytes),
          report.getTotalNumberOfVideos() + "", getLengthAsString(report.getTotalLengthOfVideos()),
          getBytesAsString(report.getTotalStorageSizeOfVideos(), megaBytes),
          report.getNumberOfFootageDeletionRequests() + "", report.getNumberOfFileDeletedByPolicy() + "",
          report.getNumberOfIncidents() + "", report.getNumberOfExportJobs() + "",
          report.getNumberOfActiveDeviceOperators() + "", report.getNumberOfActiveDevices() + "",
          report.getNumberOfVideoFailsQualityTest() + "", report.getNumberOfDeviceKeyExport() + ""});
    }
  }

  /**
   * Grows linearly with the site count. For example 3 sites give 6900 + 3 × 400 = 8100.
   */
  @Override
  public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
    // Base estimate plus extra bytes for each site.
    return 6900 + (logic.vdsLogic().getSiteManager().getSiteCount() * 400);
  }
}
