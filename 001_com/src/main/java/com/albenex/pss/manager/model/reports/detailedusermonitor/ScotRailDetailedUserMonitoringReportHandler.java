/*
 * Builds a CSV report that pairs each dock controller with a user display name over the job's
 * system start and end times. createReport wraps doReport, marks the job ready with CSV as its
 * only format, or marks it failed with the error text. doReport opens the CSV writer and an outer
 * context together and writes a localized two-column header. It then writes one row per entry
 * returned by ScotRailDetailedUserMonitorReport, flushing and reporting progress every 1000 rows,
 * and commits the context at the end.
 */
package com.albenex.pss.manager.model.reports.detailedusermonitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.ScotRailDetailedUserMonitorReport;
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

public class ScotRailDetailedUserMonitoringReportHandler extends ReportHandler {

  private static final Log LOG = Log.makeLog();
  
  @Override
  public ReportJob createReport(final ReportJob job, final ReportFileStore reportDir, final ReportThread.ReportSession session, final Logic logic) {
    session.progressChanged(null, "Initialising...");
    
    try {
      session.progressChanged(null, "Writing out report...");
      
      long start = System.currentTimeMillis();
      
      doReport(job, reportDir, session, logic);
      
      LOG.info("ScotRail Detailed User Monitoring report completed in %ss", (System.currentTimeMillis() - start) / 1000L);
      
      job.setAvailableFormats(ReportJob.ReportFormat.CSV);
      job.reportReady();

    } catch (Throwable t) {
      LOG.error(t, "Error creating report");
      job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
    }
    
    return job;
  }
  
  public void doReport(final ReportJob job, final ReportFileStore reportDir, final ReportThread.ReportSession session, final Logic logic) throws FileNotFoundException, IOException {
    // Resources close in reverse order, so the context closes before the writer; ctxt.commit()
    // below is reached only when every row was written without an exception.
    try (CSVWriter writer = createCsvWriter(reportDir, job);
        PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
      List<String> columnHeaders = new ArrayList<>();
      UiBundle.Accessor uiBundle = logic.getServerBundle();
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailDetailedUserMonitoringDockController));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailDetailedUserMonitoringUser));
      
      writer.writeNext(columnHeaders.toArray(new String[0]));
      
      ScotRailDetailedUserMonitorReport detailedUserMonitoringReport = new ScotRailDetailedUserMonitorReport();

      // A MutableInt is used because the forEach lambda cannot reassign a local counter.
      MutableInt processed = new MutableInt();
      // The whole result list is built in memory before the first data row is written.
      List<ScotRailDetailedUserMonitorReport.ScotRailDetailedUserData> detailedUsers =
          detailedUserMonitoringReport.generateScotRailDetailedUserMonitorReport(job.getSystemStartDateTime(), job.getSystemEndDateTime(), ctxt);
      detailedUsers.forEach(user -> {
        processed.increment();
        List<String> values = new ArrayList<>();

        values.add(user.dockController);
        values.add(user.userDisplayName);
        
        writer.writeNext(values.toArray(new String[0]));
        
        // With 2500 users this fires after rows 1000 and 2000; the final flush below covers the
        // last 500 rows.
        if (processed.intValue() % 1000 == 0) {
          try {
            writer.flush();
          } catch (IOException iox) {
            // The Consumer passed to forEach cannot throw the checked IOException, so it is
            // wrapped in an Error.
            throw new Error("Error flushing CSV writer", iox);
          }
          
          session.progressChanged(null, "Processed " + processed + " rows...");
        }
      });

      // With no users the file holds only the header, and progress reads "Processed 0 rows...".
      writer.flush();
      session.progressChanged(null, "Processed " + processed + " rows...");
      
      ctxt.commit();
    }
   }
  
  @Override
  public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
    return 1000;
  }
}
