/*
 * Writes a per-operator activity report as one CSV file. createReport reports progress, runs
 * doReport and marks the job ready or failed. doReport opens the CSV writer and a database
 * context, writes a fixed 15-column header, and has the user repository stream one row per
 * operator over the job's date range. Each row becomes one CSV line, with the two total columns
 * computed here from the ten bucket counts. The writer is flushed and progress is posted every
 * 1000 rows, then once more at the end, before the context is committed.
 */
package com.albenex.pss.manager.model.reports.operatoractivity;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class OperatorActivityReportHandler extends ReportHandler
{
    private static final Log LOG = Log.makeLog();
        
    /**
     * Returns the same job it was given, marked ready when doReport returns normally or marked
     * failed with the error text otherwise.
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
            LOG.info("Operator Activity report completed in %ss",
                (System.currentTimeMillis() - start) / 1000);
            // These two calls run only after doReport returns, so a failed run never advertises a
            // CSV format as available.
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
        } catch (Throwable t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }

        return job;
    }

    /**
     * Streams rows through a callback rather than loading them into a list, so memory use does not
     * grow with the number of operators.
     */
    public void doReport(
        ReportJob job,
        ReportFileStore reportDir,
        ReportThread.ReportSession session,
        Logic logic
    ) throws FileNotFoundException, IOException
    {
        // Resources close in reverse order: the database context closes first, then the CSV
        // writer.
        try (
            CSVWriter writer = createCsvWriter(reportDir, job);
            PssHibernateThreadContext ctxt = logic.getOuterContext(true)
        ) {
            UiBundle.Accessor uiBundle = logic.getServerBundle();
            // The header order must match the order the callback adds values, including total
            // recordings before total evidential recordings.
            List<String> columnHeaders = new ArrayList<>();
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityOperatorId));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidential30SecondsTo5Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidential5MinutesTo15Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidential15MinutesTo30Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidential30MinutesTo40Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidentialOver40Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidential30SecondsTo5Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidential5MinutesTo15Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidential15MinutesTo30Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidential30MinutesTo40Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidentialOver40Minutes));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityTotalNumberOfRecordings));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityTotalNumberOfEvidentialRecordings));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityTotalLengthOfRecordings));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityCountOfCamerasBookedOut));
            writer.writeNext(columnHeaders.toArray(new String[0]));

            // A MutableInt is used because the lambda cannot reassign a local int, and the same
            // counter is read after the stream ends for the final progress message.
            MutableInt processed = new MutableInt();
            // The job's start and end timestamps are reduced to server-local dates, so the query
            // works on whole days rather than exact times.
            ctxt.db.pssUsers.operatorAssignmentReport(
                DateUtil.toServerLocalDate(job.getSystemStartDateTime()),
                DateUtil.toServerLocalDate(job.getSystemEndDateTime()),
                row -> {
                processed.increment();
                List<String> values = new ArrayList<>();
                // String concatenation turns a null username into the text "null" rather than an
                // empty cell.
                values.add("" + row.username);
                values.add("" + row.evidential30sTo5);
                values.add("" + row.evidential5To15);
                values.add("" + row.evidential15To30);
                values.add("" + row.evidential30To40);
                values.add("" + row.evidential40Plus);
                values.add("" + row.nonEvidential30sTo5);
                values.add("" + row.nonEvidential5To15);
                values.add("" + row.nonEvidential15To30);
                values.add("" + row.nonEvidential30To40);
                values.add("" + row.nonEvidential40Plus);
                // For example, evidential counts 2,1,0,0,0 give totalEvidential 3, and
                // non-evidential counts 1,0,0,0,1 make the total-recordings column 3 + 2 = 5.
                int totalEvidential = row.evidential30sTo5 + row.evidential5To15 + row.evidential15To30 + row.evidential30To40 + row.evidential40Plus;
                values.add("" + (totalEvidential + row.nonEvidential30sTo5 + row.nonEvidential5To15 + row.nonEvidential15To30 + row.nonEvidential30To40 + row.nonEvidential40Plus));
                values.add("" + totalEvidential);
                values.add("" + row.totalDuration);
                values.add("" + row.bookedCount);
                writer.writeNext(values.toArray(new String[0]));

                // Flushing every 1000 rows keeps the file on disk current during long runs.
                // Progress messages are posted only at these points and once after the stream
                // ends.
                if (processed.intValue() % 1000 == 0) {
                    try {
                        writer.flush();
                    } catch (IOException iox) {
                        // The callback cannot throw the checked IOException, so it is wrapped in
                        // an Error that createReport's Throwable catch handles.
                        throw new Error("Error flushing CSV writer", iox);
                    }
                    session.progressChanged(null, "Processed " + processed + " rows...");
                }
            });
            // The final flush writes the last partial batch, for example the 234 rows after row
            // 2000 in a 2234-row run.
            writer.flush();
            session.progressChanged(null, "Processed " + processed + " rows...");
            // The commit is reached only after every row is written. Any exception skips it, and
            // the context is then closed without committing.
            ctxt.commit();
        }
    }
         
    /**
     * The same fixed estimate is returned whatever the job's size or date range.
     */
    @Override
    public long getMaxBytesUsedEstimate(
        ReportJob job,
        ReportThread.ReportSession session, Logic logic)
    {
        return 1000L;
    }

}
