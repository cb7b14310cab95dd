/*
 * Writes an estate overview CSV with one header row of four localised column names, then one row
 * per location giving the number of cameras assigned and the minimum and maximum available over
 * the job's system start and end times. createReport wraps doReport and times it, then marks the
 * job ready with CSV as its only format, or failed with the error text if anything is thrown.
 * doReport opens the CSV writer and a database context together and fetches all overview rows at
 * once. It then streams them to the file, flushing and reporting progress every thousand rows.
 */
package com.albenex.pss.manager.model.reports.estateoverview;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.ScotRailEstateOverviewReport;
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

public class ScotRailEstateOverviewReportHandler extends ReportHandler
{
  private final static Log LOG = Log.makeLog();

  @Override
  public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic)
  {
    session.progressChanged(null, "Initialising...");

    // Any Throwable ends here, including the Error raised from a failed flush inside doReport, and
    // it turns the job into a failed one instead of escaping the report thread.
    try
    {
      session.progressChanged(null, "Writing out report...");
      long start = System.currentTimeMillis();

      doReport(job, reportDir, session, logic);

      LOG.info("Acme Transit Estate Overview report completed in %ss", (System.currentTimeMillis() - start) / 1000);

      job.setAvailableFormats(ReportJob.ReportFormat.CSV);
      job.reportReady();

    } catch (Throwable t)
    {
      LOG.error(t, "Error creating report");
      job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
    }

    return job;

  }

  public void doReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws FileNotFoundException, IOException
  {
    // Resources close in reverse order, so the database context closes before the writer. commit
    // is reached only when every row was written without an exception.
    try (CSVWriter writer = createCsvWriter(reportDir, job); 
         PssHibernateThreadContext ctxt = logic.getOuterContext(true))
    {
      UiBundle.Accessor uiBundle = logic.getServerBundle();

      List<String> columnHeaders = new ArrayList<String>();
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailEstateOverviewDockController));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailEstateOverviewCamerasDrawn));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailEstateOverviewMinCamerasAvailable));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailEstateOverviewMaxCamerasAvailable));
      writer.writeNext(columnHeaders.toArray(new String[0]));

      ScotRailEstateOverviewReport overviewTracker = new ScotRailEstateOverviewReport();
      MutableInt processed = new MutableInt();

      List<ScotRailEstateOverviewReport.ScotRailEstateOverviewData> overviewData = overviewTracker.getScotRailEstateOverviewData(job.getSystemStartDateTime(), job.getSystemEndDateTime(), ctxt);

      // The counter is a MutableInt because the lambda cannot change a local int. With 2,500 rows
      // it flushes at 1,000 and 2,000, and the final flush below writes out the last 500.
      overviewData.forEach(overview -> {
        processed.increment();
        List<String> values = new ArrayList<String>();
        values.add(overview.location);
        values.add(String.valueOf(overview.numberAssigned));
        values.add(String.valueOf(overview.minAvailable));
        values.add(String.valueOf(overview.maxAvailable));
        writer.writeNext(values.toArray(new String[0]));

        if (processed.intValue() % 1000 == 0)
        {
          try
          {
            // flush throws a checked IOException, which the lambda cannot rethrow, so it is
            // wrapped in an Error that stops the loop.
            writer.flush();
          } catch (IOException iox)
          {
            throw new Error("Error flushing CSV writer", iox);
          }
          session.progressChanged(null, "Processed " + processed + " rows...");
        }
      });

      writer.flush();
      session.progressChanged(null, "Processed " + processed + " rows...");
      
      ctxt.commit();
    }
  }
  
  @Override
  public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic)
  {
    // A fixed figure, the same whatever the job's size or date range.
    return 1_000l;
  }
}
