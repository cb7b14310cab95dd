/*
 * Produces the management summary report as a CSV file. createReport builds the figures with the
 * generator for the job's system start and end times, then doReport writes one header row of
 * localized labels followed by a single data row. On success the job is given CSV as its only
 * format and marked ready; an IOException while writing marks it failed with the error text, and
 * the same job object is returned in both cases. Exceptions thrown while generating the figures
 * are not caught in this class.
 */
package com.albenex.pss.manager.model.reports.managementhighlevelsummary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;

public class ManagementHighLevelSummaryReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();

    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {

        // The first argument is passed as null here; this is the only progress update sent before
        // the report finishes.
        session.progressChanged(null, "Initialising...");

        // Generation runs before the timer starts, so the logged duration covers only the writing
        // of the CSV file.
        ManagementHighLevelSummaryReport r = new ManagementHighLevelSummaryReportGenerator(
                logic, job.getSystemStartDateTime(), job.getSystemEndDateTime()).generate();

        long start = System.currentTimeMillis();
        try {
            doReport(r, job, reportDir, logic);

            // Integer division logs whole seconds, so 1,999 ms is logged as 1.
            LOG.info("Management report completed in %ss", (System.currentTimeMillis() - start) / 1000);
            // The format is set before reportReady so that the job lists CSV by the time it is
            // reported as ready.
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
        } catch (IOException e) {
            LOG.error(e, "Error creating report %s", job.getName());
            job.reportFailed("Error creating report: " + StringUtil.errorToString(e));
        }

        return job;
    }

    private void doReport(ManagementHighLevelSummaryReport r, ReportJob job, ReportFileStore reportDir, Logic logic)
            throws IOException {
        // Try-with-resources closes the writer before doReport returns, so the file is fully
        // written before the caller marks the job ready.
        try (CSVWriter csv = createCsvWriter(reportDir, job)) {
            UiBundle.Accessor bundle = logic.getServerBundle();
            // The 21 labels must stay in the same order as the 21 values in the data row; a new
            // figure needs an entry at the same index in both arrays.
            csv.writeNext(new String[]{
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryNumberOfCameras),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryPercentageActiveCameras),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryNumberOfAgents),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryPercentageActiveAgents),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryTotalDurationOfRecordings),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryAverageRecordingTimePerCamera),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryAverageSizeRecordingPerCamera),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryTotalSizeRecordingsInMonth),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryTotalSizeAutoDeletedFootageInMonth),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryChangeInDiskOccupancyInMonth),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryPercentageChangeInDiskOccupancyInMonth),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryDiskSpaceSaturationPercentage),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedLegal),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedAdministrative),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedEducational),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth1),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth2),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth3),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth4),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth5),
               bundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth6)
                
            });
            // The two counts are written as plain integers through String.valueOf, and every other
            // figure goes through formatDecimal2dp.
            csv.writeNext(new String[]{
                    String.valueOf(r.getNumberOfCameras()),
                    formatDecimal2dp(r.getPercentageActiveCameras()),
                    String.valueOf(r.getNumberOfAgents()),
                    formatDecimal2dp(r.getPercentageActiveAgents()),
                    formatDecimal2dp(r.getTotalDurationOfRecordings()),
                    formatDecimal2dp(r.getAverageVideoRecordingTime()),
                    formatDecimal2dp(r.getAverageVideoSizeMb()),
                    formatDecimal2dp(r.getTotalVideoSizeMonthMb()),
                    formatDecimal2dp(r.getTotalVideoDeletedSizeMonthMb()),
                    formatDecimal2dp(r.getChangeInStorageOccupancyMonthMb()),
                    formatDecimal2dp(r.getPercentageChangeInStorageOccupancy()),
                    formatDecimal2dp(r.getDiskSaturationPercentage()),
                    formatDecimal2dp(r.getPercentageVideosExportedForLegal()),
                    formatDecimal2dp(r.getPercentageVideosExportedForAdmin()),
                    formatDecimal2dp(r.getPercentageVideosExportedForEducation()),
                    formatDecimal2dp(r.getPercentageVideosExportedAfter1Month()),
                    formatDecimal2dp(r.getPercentageVideosExportedAfter2Months()),
                    formatDecimal2dp(r.getPercentageVideosExportedAfter3Months()),
                    formatDecimal2dp(r.getPercentageVideosExportedAfter4Months()),
                    formatDecimal2dp(r.getPercentageVideosExportedAfter5Months()),
                    formatDecimal2dp(r.getPercentageVideosExportedAfter6Months())
            });
        }
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        // Fixed estimate that does not depend on the job or its period, since the output is always
        // one header row and one data row.
        return 1_000L;
    }
}
