/*
 * Writes a per-user CSV with five columns: username, display name, RFID serial number, camera
 * assignment and camera record. createReport posts progress, runs doReport and marks the job ready
 * or failed. doReport opens the writer and a database context, writes the header, and consumes
 * rows streamed by the user repository over the job's timestamp range. It flushes and posts
 * progress every 1000 rows and once at the end, then commits.
 */
package com.albenex.pss.manager.model.reports.overviewusermonitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class ScotRailOverviewUserMonitorReportHandler extends ReportHandler
{
    private static final Log LOG = Log.makeLog();
        
    /**
     * Returns the job it was given. The CSV format is set and the job marked ready only when
     * doReport returns normally.
     */
    @Override
    public ReportJob createReport(
        ReportJob job,
        ReportFileStore reportDir,
        ReportThread.ReportSession session,
        Logic logic)
    {
        session.progressChanged(null, "Initialising...");
        try {
            session.progressChanged(null, "Writing out report...");
            long start = System.currentTimeMillis();
            doReport(job, reportDir, session, logic);
            LOG.info("Northline Overivew User Monitoring report completed in %ss",
                (System.currentTimeMillis() - start) / 1000);
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
        } catch (Throwable t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }

        return job;
    }
    
    /**
     * Unlike the operator activity report, the query receives the job's full start and end
     * timestamps rather than server-local dates.
     */
    public void doReport(
        ReportJob job,
        ReportFileStore reportDir,
        ReportThread.ReportSession session,
        Logic logic
    ) throws FileNotFoundException, IOException
    {
        // The context closes before the writer, because resources close in reverse order of
        // opening.
        try (
            CSVWriter writer = createCsvWriter(reportDir, job);
            PssHibernateThreadContext ctxt = logic.getOuterContext(true)
        ) {
            UiBundle.Accessor uiBundle = logic.getServerBundle();
            List<String> columnHeaders = new ArrayList<String>();
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDisplayName));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailOverviewUserMonitorRfidSerialNumber));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailOverviewUserMonitorCameraAssignment));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailOverviewUserMonitorCameraRecord));
            writer.writeNext(columnHeaders.toArray(new String[0]));

            // A MutableInt lets the lambda count rows, and the count is reused after streaming for
            // the final progress message.
            MutableInt processed = new MutableInt();
            ctxt.db.pssUsers.overviewUserMonitorReport(
                job.getSystemStartDateTime(),
                job.getSystemEndDateTime(),
                row -> {
                processed.increment();
                List<String> values = new ArrayList<>();
                // The three text fields are added as they are, without the "" + conversion used
                // for the camera columns.
                values.add(row.username);
                values.add(row.displayName);
                values.add(row.rfidSerial);
                values.add(String.valueOf(row.cameraAssignment));
                values.add(String.valueOf(row.cameraRecord));
                writer.writeNext(values.toArray(new String[0]));

                // Every 1000th row flushes the file and posts progress. A failed flush is wrapped
                // in an Error because the callback cannot throw IOException.
                if (processed.intValue() % 1000 == 0) {
                    try {
                        writer.flush();
                    } catch (IOException iox) {
                        throw new Error("Error flushing CSV writer", iox);
                    }
                    session.progressChanged(null, "Processed " + processed + " rows...");
                }
            });
            // The final flush writes the last partial batch, and the commit runs only if streaming
            // finished without an exception.
            writer.flush();
            session.progressChanged(null, "Processed " + processed + " rows...");
            ctxt.commit();
        }
    }
         
    /**
     * A fixed estimate that does not depend on the job or the number of users.
     */
    @Override
    public long getMaxBytesUsedEstimate(
        ReportJob job,
        ReportThread.ReportSession session, Logic logic)
    {
        return 1000L;
    }

}
