/*
 * Writes a CSV of per-location device counts (busy, charging, available, assigned) over the job's
 * data range. Where a location's readings stop, it inserts an all-zero row. Rows stream from
 * deviceAvailabilityReport into a callback that keeps the last row written for each location.
 * Before each new row, any location whose last row is more than five minutes older than the
 * incoming row gets a zero row stamped five minutes after that last row, and is then dropped from
 * the map. After streaming, each remaining location gets a zero row only if that stamp lies within
 * the range and at least five minutes before now. createReport turns the outcome into a ready or
 * failed job.
 */
package com.albenex.pss.manager.model.reports.deviceavailability;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

public class DeviceAvailabilityHistoryReportHandler extends ReportHandler {

  private static final Log LOG = Log.makeLog();
  
  @Override
  public ReportJob createReport(final ReportJob job, final ReportFileStore reportDir, final ReportThread.ReportSession session, final Logic logic) {
    session.progressChanged(null, "Initialising...");
    
    try {
      session.progressChanged(null, "Writing out report...");
      
      long start = System.currentTimeMillis();
      
      doReport(job, reportDir, session, logic);
      
      LOG.info(
        "Videos report %s completed in %ss. Start date: %s, end date %s.", 
        job.getSignature(),
        (System.currentTimeMillis() - start) / 1000L, job.getDataRangeStart(), job.getDataRangeEnd());
      
      job.setAvailableFormats(ReportJob.ReportFormat.CSV);
      job.reportReady();

    } catch (Exception t) {
      LOG.error(t, "Error creating report");
      job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
    }
    
    return job;
  }
  
  private void doReport(
      final ReportJob job,
      final ReportFileStore reportDir, 
      final ReportThread.ReportSession session, 
      final Logic logic) throws IOException {
    UiBundle.Accessor ui = logic.getServerBundle();
     // A read-only context is used and nothing is committed. The context closes after the writer.
     try (
         PssHibernateThreadContext ctxt = logic.getReadOnlyContext();
         CSVWriter writer = createCsvWriter(reportDir, job)) {

       UiBundle.Accessor uiBundle = logic.getServerBundle();
       List<String> columnHeaders = new ArrayList<>();
       columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportLocation));
       columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportTimestamp));
       columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDeviceAvailabilityBusy));
       columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDeviceAvailabilityCharging));
       columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDeviceAvailabilityMinimumAvailable));
       columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDeviceAvailabilityAssigned));
       
       writer.writeNext(columnHeaders.toArray(new String[0]));

       MutableInt processed = new MutableInt();
       // Holds the latest row written for each location. A location that was dropped after a gap
       // is added back when its next row arrives.
       HashMap<AuditLocation, DeviceAvailabilityHistory> lastTimeHistoryUsed = new HashMap<>();
       
       Date start = Date.from(job.getDataRangeStart());
       Date end = Date.from(job.getDataRangeEnd());
       
       // Each row's timestamp serves as the current time for the gap check across all tracked
       // locations, so the check depends on the order in which the DAO delivers rows.
       ctxt.db.deviceAvailabilities.deviceAvailabilityReport(start, end, row -> {
         Iterator<Map.Entry<AuditLocation, DeviceAvailabilityHistory>> historyIterator = lastTimeHistoryUsed.entrySet().iterator();
         while (historyIterator.hasNext()) {
           Map.Entry<AuditLocation, DeviceAvailabilityHistory> history = historyIterator.next();
           
           // 300000 ms is five minutes. For example, if a location's last row is at 10:00:00 and
           // any row arrives at 10:05:01, a zero row stamped 10:05:00 is written. A row arriving
           // at exactly 10:05:00 is not after the limit, so no zero row is written.
           Date timePlusFive = new Date(history.getValue().getTimestamp().getTime() + 300000L);
           if (row.getTimestamp().after(timePlusFive)) {
             // This location has not had a total count for the last 5 mins. Write a blank line and remove from 
             // current set of locations we care about.
             writeBlankLocation(writer, history.getValue().getLocationId(), timePlusFive, ui);
             // Removing through the iterator avoids a ConcurrentModificationException while
             // looping over the entry set.
             historyIterator.remove();
           }
         }
         
         // Only real rows are counted; zero rows do not advance the counter or the progress text.
         processed.increment();
         
         List<String> values = new ArrayList<>();
         values.add(row.getLocationId().toString(ui));
         values.add(String.valueOf(formatCsvDateTime(row.getTimestamp())));
         values.add(String.valueOf(row.getNumBusy()));
         values.add(String.valueOf(row.getNumCharging()));
         values.add(String.valueOf(row.getNumAvailable()));
         values.add(String.valueOf(row.getNumAssigned()));
         
         writer.writeNext(values.toArray(new String[0]));
         
         // put replaces the location's previous row, so the gap check always measures from its
         // latest reading.
         lastTimeHistoryUsed.put(row.getLocationId(), row);
         
         if (processed.intValue() % 1000 == 0) {
           try {
             writer.flush();
           } catch (IOException iox) {
             // The callback cannot throw the checked IOException, so it is wrapped in a
             // RuntimeException.
             throw new RuntimeException("Error flushing CSV writer", iox);
           }
           
           session.progressChanged(null, "Processed " + processed + " rows...");
         }
         
       });
       
       if (!lastTimeHistoryUsed.isEmpty()) {
         // If some locations haven't had a five minute recording before the report end or 
         // before five minutes ago we write blank rows
        lastTimeHistoryUsed.values().forEach(row -> {
          Date timePlusFive = new Date(row.getTimestamp().getTime() + 300000L);
          // Both limits are inclusive. With an end of 12:00 and a last row at 11:56, the stamp
          // 12:01 is after the end, so no row is written. With a last row at 11:50, a zero row
          // stamped 11:55 is written only once now is 12:00 or later.
          if (!timePlusFive.after(end) && !timePlusFive.after(new Date(DateUtil.getNow().getTime() - 300000L))) {
            writeBlankLocation(writer, row.getLocationId(), timePlusFive, ui);
          }
        });
       }

       writer.flush();
       session.progressChanged(null, "Processed " + processed + " rows...");
    }
   }

  /**
   * Writes the location and time, then "0" for each of the four count columns, keeping the same
   * six-column layout as the header.
   */
  private void writeBlankLocation(CSVWriter writer, AuditLocation auditLocation,  Date date, UiBundle.Accessor ui) {
    List<String> values = new ArrayList<>();
    values.add(auditLocation.toString(ui));
    values.add(String.valueOf(formatCsvDateTime(date)));
    values.add("0");
    values.add("0");
    values.add("0");
    values.add("0");
    
    writer.writeNext(values.toArray(new String[0]));
  }

  @Override
  public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
    // Returns a fixed estimate whatever the job's range.
    return 1000;
  }
}
