/*
 * Exports evidence upload results from the audit log as a CSV report. createReport builds an audit
 * filter config limited to the uploaded and failed event types and calls doReport, then marks the
 * job ready as CSV, or failed if anything is thrown. doReport writes a title and date-range
 * preamble and a nine-column header, then one row per matching audit entry in time order; each row
 * comes from splitting the entry text on " : " and reordering the parts in processEntry. While
 * streaming, it tallies successes and failures and records each upload's start and end in
 * timelines. calculatePeakDemand then sweeps timelines to find the most uploads in progress at
 * once, and the three totals end the file.
 */
package com.albenex.pss.manager.model.reports.evidencecomexport;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportHandler;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EvidenceComExportReportHandler extends ReportHandler
{
  private final static Log LOG = Log.makeLog();

  /**
   * Sorted map from epoch millisecond to the net change in concurrent uploads at that instant: +1
   * for each start and -1 for each end, so opposite events at the same millisecond cancel out.
   * doReport fills it and calculatePeakDemand reads it.
   */
  private final TreeMap<Long, Integer> timelines = new TreeMap<>();

  @Override
  public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic)
  {
    session.progressChanged(null, "Initialising...");

    try
    {
      // Only the event types are set here; doReport adds the dates and report time before the
      // filter is built.
      AuditEntryReportConfigAdto config = new AuditEntryReportConfigAdto();
      config.eventTypes = new String[]
        { AuditEntry.EventType.EVIDENCE_COM_EVIDENCE_UPLOADED.name(), AuditEntry.EventType.EVIDENCE_COM_EVIDENCE_FAILED.name() };

      session.progressChanged(null, "Writing out report...");
      long start = System.currentTimeMillis();

      doReport(job, config, reportDir, session, logic);

      LOG.info("Evidence.com export report completed in %ss", (System.currentTimeMillis() - start) / 1000);

      job.setAvailableFormats(ReportJob.ReportFormat.CSV);
      job.reportReady();

    } catch (Throwable t)
    {
      LOG.error(t, "Error creating report");
      job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
    }

    return job;
  }

  private void doReport(ReportJob job, AuditEntryReportConfigAdto config, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws IOException
  {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext(); 
        CSVWriter writer = createCsvWriter(reportDir, job))
    {
      LocalDate startDate = job.getStartDate();
      LocalDate endDate = job.getEndDate();
      config.startDate = startDate;
      config.endDate = endDate;

      config.reportTime = job.getReportTime();
      AuditEntryFilter.Builder builder = AuditEntriesReportHandler.filterBuilderFromConfig(config, logic);
      AuditEntryFilter filter = builder.build();

      // Null when either end of the range is open. Otherwise the +1 counts both end days, so if
      // daysUntil gives 2 for the 1st to the 3rd, the header shows 3 days.
      Integer nDays = startDate == null || endDate == null ? null : (DateUtil.daysUntil(startDate, endDate) + 1);

      UiBundle.Accessor uiBundle = logic.getServerBundle();

      writer.writeNext(new String[]
        { uiBundle.getString(UiBundle.Key.ReportEvidenceComExportTitle) });
      writer.writeNext(new String[]
        { uiBundle.getString(UiBundle.Key.ReportStartDate) + ":",
          startDate != null ? formatCsvDate(startDate) : uiBundle.getString(UiBundle.Key.ReportNoStartDate) });
      writer.writeNext(new String[]
        { uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",
          endDate != null ? formatCsvDate(endDate) : uiBundle.getString(UiBundle.Key.ReportNoEndDate),
          nDays == null ? "" : "(" + nDays + " " + uiBundle.getString(UiBundle.Key.ReportDays) + ")" });
      writer.writeNext(new String[]
        { uiBundle.getString(UiBundle.Key.ReportEvidenceComExportReportTime) + ":",
            uiBundle.formatTime(job.getReportTime()) });

      // This header array is reused as the row buffer below. Every row fills all nine slots before
      // writeNext, so no value carries over from the previous entry.
      String[] values = new String[]
        { uiBundle.getString(UiBundle.Key.ReportEvidenceComExportExportOwner),
          uiBundle.getString(UiBundle.Key.ReportEvidenceComExportIncidentSignature),
          uiBundle.getString(UiBundle.Key.ReportEvidenceComExportStatus),
          uiBundle.getString(UiBundle.Key.ReportEvidenceComExportExportStartTime),
          uiBundle.getString(UiBundle.Key.ReportEvidenceComExportExportEndTime),
          uiBundle.getString(UiBundle.Key.ReportEvidenceComExportFileSize),
          uiBundle.getString(UiBundle.Key.ReportEvidenceComExportUploadDuration),
          uiBundle.getString(UiBundle.Key.ReportEvidenceComExportDataTransferSpeed),
          uiBundle.getString(UiBundle.Key.ReportEvidenceComExportFailureReason) };

      writer.writeNext(values);

      AtomicInteger successfulTransfers = new AtomicInteger(0);
      AtomicInteger failedTransfers = new AtomicInteger(0);

      final AtomicInteger processed = new AtomicInteger(0);
      // A flush failure throws an Error outside the per-entry try below, so it ends the whole
      // report through createReport's handler.
      ctxt.db.auditEntries.process(filter, AuditEntryDao.AuditOrder.TIME_ASC, null, false, entry -> {

        processed.incrementAndGet();
        if (processed.get() % 1000 == 0)
        {
          try
          {
            writer.flush();
          } catch (IOException iox)
          {
            throw new Error("Error saving report to file", iox);
          }
        }

        try
        {
          // processEntry returns the nine fields already in column order: owner, signature,
          // status, start, end, size, duration, speed and failure reason.
          String[] entryTextValues = processEntry(entry, uiBundle);

          int c = 0;
          String exportUploadStartTime = entryTextValues[3];
          String exportUploadEndTime = entryTextValues[4];
          values[c++] = entryTextValues[0];
          values[c++] = entryTextValues[1];
          values[c++] = entryTextValues[2];
          values[c++] = exportUploadStartTime;
          values[c++] = exportUploadEndTime;
          values[c++] = StringUtil.extractNumbers(entryTextValues[5]);
          values[c++] = StringUtil.extractNumbers(entryTextValues[6]);
          values[c++] = StringUtil.extractNumbers(entryTextValues[7]);
          values[c] = entryTextValues[8];

          writer.writeNext(values);

          if (StringUtil.isNotEmpty(exportUploadStartTime) && StringUtil.isNotEmpty(exportUploadEndTime))
          {
            // If parsing returns null, the event is keyed at 0, so a start and end that both fail
            // to parse still net to zero in the sweep.
            Instant instantStartTime = DateUtil.parseDateTime(exportUploadStartTime, ZoneId.systemDefault());
            long startTimestamp = (instantStartTime == null) ? 0 : instantStartTime.toEpochMilli();

            timelines.put(startTimestamp, timelines.getOrDefault(startTimestamp, 0) + 1);
          }

          if (StringUtil.isNotEmpty(exportUploadStartTime) && StringUtil.isNotEmpty(exportUploadEndTime))
          {
            Instant instantEndTime = DateUtil.parseDateTime(exportUploadEndTime, ZoneId.systemDefault());
            long endTimestamp = (instantEndTime == null) ? 0 : instantEndTime.toEpochMilli();

            // A failed upload has an empty end time, so neither its start nor its end is counted
            // towards the overlaps.
            timelines.put(endTimestamp, timelines.getOrDefault(endTimestamp, 0) - 1);
          }

          // Any event other than uploaded is counted as failed; the filter lets only the uploaded
          // and failed types through.
          if (entry.getEventType() == AuditEntry.EventType.EVIDENCE_COM_EVIDENCE_UPLOADED)
          {
            successfulTransfers.incrementAndGet();
          } else
          {
            failedTransfers.incrementAndGet();
          }

        } catch (IndexOutOfBoundsException e)
        {
          // An entry whose text splits into too few parts for processEntry's indexes lands here.
          // It is still written as a failed row, with the raw text in the failure-reason column,
          // and every slot is reset so nothing from the previous row remains.
          values[0] = "";
          values[1] = "";
          values[2] = uiBundle.getString(UiBundle.Key.Failed);
          values[3] = "";
          values[4] = "";
          values[5] = "";
          values[6] = "";
          values[7] = "";
          values[8] = entry.getText();

          writer.writeNext(values);
          failedTransfers.incrementAndGet();
        } catch (Throwable e)
        {
          // Any other error skips the entry: it is logged but neither written nor counted.
          LOG.error(e, "Error processing audit entry %s", entry.getText());
        }
      });
      writer.writeNext(new String[]
        { uiBundle.getString(UiBundle.Key.ReportEvidenceComExportNumberOfSuccessfulTransfer) + ":", String.valueOf(successfulTransfers.get()) });
      writer.writeNext(new String[]
        { uiBundle.getString(UiBundle.Key.ReportEvidenceComExportNumberOfFailedTransfer) + ":", String.valueOf(failedTransfers.get()) });
      writer.writeNext(new String[]
        { uiBundle.getString(UiBundle.Key.ReportEvidenceComExportPeakDemand) + ":", String.valueOf(calculatePeakDemand()) });

      ctxt.db.auditEntries.evictAll();

      // With no entries, the preamble, header and totals are still written out when the writer
      // closes; only the flush and progress message are skipped.
      if (processed.get() > 0)
      {
        writer.flush();
        session.progressChanged(null, "Processed " + processed + " entries...");
      }
    }
  }

  /**
   * Maps the split text onto the nine output columns. For an upload it takes parts 0, 3, 6, 7, 5,
   * 8 and 9 as owner, signature, start, end, size, duration and speed. For a failure it takes
   * parts 0, 3, 6 and 5, uses part 7 as the reason, and leaves end, duration and speed empty,
   * which keeps failures out of timelines. Text with fewer parts than the largest index used
   * throws ArrayIndexOutOfBoundsException.
   */
  private String[] processEntry(AuditEntry entry, UiBundle.Accessor accessor)
  {
    String[] values = new String[9];
    String[] entryTextValues = getEntryTextValues(entry);
    values[0] = entryTextValues[0];
    values[1] = entryTextValues[3];

    if (entry.getEventType() == AuditEntry.EventType.EVIDENCE_COM_EVIDENCE_UPLOADED)
    {
      values[2] = accessor.getString(UiBundle.Key.Success);
      values[3] = entryTextValues[6];
      values[4] = entryTextValues[7];
      values[5] = entryTextValues[5];
      values[6] = entryTextValues[8];
      values[7] = entryTextValues[9];
      values[8] = "";
    } else
    {
      values[2] = accessor.getString(UiBundle.Key.Failed);
      values[3] = entryTextValues[6];
      values[4] = "";
      values[5] = entryTextValues[5];
      values[6] = "";
      values[7] = "";
      values[8] = entryTextValues[7];
    }

    return values;
  }

  private static String[] getEntryTextValues(AuditEntry entry)
  {
    String entryText = entry.getText();

    // split takes a regular expression, but this separator has no special characters, so it
    // matches literally.
    return entryText.split(" : ");
  }

  /**
   * Sweeps the timeline in time order, keeping a running count of uploads in progress, and returns
   * the highest count reached. For uploads from 10 to 20 and from 15 to 30, the keys give +1, +1,
   * -1, -1, so the count runs 1, 2, 1, 0 and the result is 2. An upload ending at the exact
   * millisecond another starts does not add to the overlap.
   */
  private long calculatePeakDemand()
  {

    int currentOverlap = 0;
    int maxOverlap = 0;
    Long peakStartTime = null;

    for (Map.Entry<Long, Integer> entry : timelines.entrySet())
    {
      long time = entry.getKey();
      int countChange = entry.getValue();

      currentOverlap += countChange;

      if (currentOverlap > maxOverlap)
      {
        maxOverlap = currentOverlap;
        peakStartTime = time;
      } else if (currentOverlap == maxOverlap)
      {
        if (peakStartTime == null)
        {
          peakStartTime = time;
        }

      } else
      {
        if (peakStartTime != null)
        {
          // The overlap has ended
          peakStartTime = null;
        }
      }
    }

    return maxOverlap;
  }

  @Override
  public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic)
  {
    // A fixed figure, the same whatever the job's size or date range.
    return 1_000;
  }
}
