/*
 * Builds a CSV report of audit entries from a job whose configuration is JSON. createReport parses
 * the configuration, runs doReport, and then marks the job either ready in CSV format or failed.
 * doReport turns the configuration into an AuditEntryFilter through filterBuilderFromConfig and
 * writes a header block describing that filter to one CSV writer. It then either lists
 * configuration errors or streams the matching entries, oldest first, as rows to a second writer.
 * filterBuilderFromConfig resolves device, user, export job, incident and digest in its own
 * read-only context, and convertEventTypeStrings maps translated event type names back to enum
 * values.
 */
package com.albenex.pss.manager.model.reports.auditentries;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.util.EventTypeUtil;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Report handler whose only state is the static logger and Gson instance, so one instance can
 * serve successive jobs.
 */
public class AuditEntriesReportHandler extends ReportHandler {

   private static final Log LOG = Log.makeLog();
   /**
    * Shared parser, used only to read the job's JSON configuration into an
    * AuditEntryReportConfigAdto.
    */
   private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();


   /**
    * Runs the whole report and returns the same job it was given. Failure is recorded on the job
    * rather than thrown.
    */
   @Override
   public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {

      session.progressChanged(null, "Initialising...");

      try {

         // -----------------------------------------------------------------
         // Load the report configuration
         // -----------------------------------------------------------------

         AuditEntryReportConfigAdto config = GSON.fromJson(job.getConfig(), AuditEntryReportConfigAdto.class);

         // -----------------------------------------------------------------
         // Write out the CSV report
         // -----------------------------------------------------------------

         session.progressChanged(null, "Writing out report...");

         // The elapsed time is logged in whole seconds using long division, so 2999 ms is logged
         // as "2s".
         long start = System.currentTimeMillis();
         doReport(job, config, reportDir, session, logic);
         LOG.info("AuditEntries report completed in %ss", (System.currentTimeMillis() - start) / 1000l);

         // -----------------------------------------------------------------
         // Indicate report is complete.
         // -----------------------------------------------------------------

         job.setAvailableFormats(ReportJob.ReportFormat.CSV);
         // This is reached whenever doReport returns normally, including its early return on
         // configuration errors, so a file that holds only error lines still counts as ready.
         job.reportReady();

      } catch (Throwable t) {
         // Catching Throwable also catches the Error that the row callback throws when a periodic
         // flush fails, so that case also ends in reportFailed instead of escaping the handler.
         LOG.error(t, "Error creating report");
         job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
      }

      return job;
   }


   @Override
   public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
      // A fixed 1000-byte estimate, whatever the job's date range or filter.
      return 1000L;
   }


   /**
    * Uses two writers: dataWriter receives the header block describing the filter, and writer
    * receives either the error lines or the column titles and entry rows. Both stay open until the
    * method ends and are closed by try-with-resources.
    */
   private void doReport(ReportJob job, AuditEntryReportConfigAdto config, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws IOException {

      // Get a read-only session with which to perform the report.
      try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext();
            final CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
         // Nested resource block, so the row writer is closed before dataWriter and the read-only
         // context.
         try (CSVWriter writer = createCsvWriter(reportDir, job)) {

            // Get the separate start and end dates
            LocalDate startDate = job.getStartDate();
            LocalDate endDate = job.getEndDate();

            // Fix up our configuration with the job start and end dates and report time.
            config.startDate = startDate;
            config.endDate = endDate;
            config.reportTime = job.getReportTime();

            AuditEntryFilter.Builder builder = filterBuilderFromConfig(config, logic);
            AuditEntryFilter filter = builder.build();

            // A criterion that was requested but could not be resolved leaves its filter field
            // null, so the filter would not carry that criterion. These checks catch that case and
            // record it as an error instead.
            List<String> configErrors = new ArrayList<>();
            if (StringUtil.isNotEmpty(config.deviceName) && filter.device == null) {
               configErrors.add("No device with id " + config.deviceName);
            }
            // Only the missing export job is reported here. An invalid video digest string leaves
            // filter.digest null without adding an error.
            if (config.exportJobId != null && filter.importExportJobSignature == null) {
               configErrors.add("No export job with id " + config.exportJobId);
            }
            if (config.incidentId != null && filter.incidentReference == null) {
               configErrors.add("No incident with id " + config.incidentId);
            }
            if (StringUtil.isNotEmpty(config.username) && filter.user == null) {
               configErrors.add("No user with name " + config.username);
            }
            String videoDigest = filter.digest != null ? filter.digest.toString() : null;
            // Counts both ends of the range. If daysUntil returns 6 for the span, the header reads
            // "7 days". With either date missing, the count cell is left empty.
            Integer nDays = (startDate == null || endDate == null) ? null : (DateUtil.daysUntil(startDate, endDate) + 1);

            UiBundle.Accessor uiBundle = logic.getServerBundle();
            // Header rows pair a localised label with the value actually in effect, falling back
            // to "Any" where the filter has no criterion.
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryTitle) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportStartDate) + ":",
               startDate != null ? formatCsvDate(startDate) : uiBundle.getString(UiBundle.Key.ReportNoStartDate) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",
               endDate != null ? formatCsvDate(endDate) : uiBundle.getString(UiBundle.Key.ReportNoEndDate),
               nDays == null ? "" : "(" + nDays + " " + uiBundle.getString(UiBundle.Key.ReportDays) + ")" });
            // If the device lookup failed, the raw configured name is shown. Only when no name was
            // configured does the row say "Any".
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryAffectedDevice) + ":",
               filter.device != null ? filter.device.getDisplayId() : (config.deviceName != null ? config.deviceName : uiBundle.getString(UiBundle.Key.ReportAny)) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryEventTypes) + ":",
               filter.includeEventTypes != null ? StringUtil.join(filter.includeEventTypes, "/") : uiBundle.getString(UiBundle.Key.ReportAny) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportUsername) + ":",
               filter.user != null ? filter.user.getFullUsername() : (config.username != null ? config.username : uiBundle.getString(UiBundle.Key.ReportAny)) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryVideoUrn) + ":",
               StringUtil.defaultIfEmpty(filter.videoFileUrn, uiBundle.getString(UiBundle.Key.ReportAny)) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportSignature) + ":",
               StringUtil.defaultIfEmpty(filter.signature, uiBundle.getString(UiBundle.Key.ReportAny)) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryMessage) + ":",
               StringUtil.defaultIfEmpty(filter.likeText, uiBundle.getString(UiBundle.Key.ReportAny)) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryClient) + ":",
               StringUtil.defaultIfEmpty(filter.clientLikeText, uiBundle.getString(UiBundle.Key.ReportAny)) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryServer) + ":",
               StringUtil.defaultIfEmpty(filter.serverLikeText, uiBundle.getString(UiBundle.Key.ReportAny)) });
            // A resolved incident shows its signature, and an unresolved id shows "Incident"
            // followed by the id.
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryIncident) + ":",
               filter.incidentReference != null ? filter.incidentReference.signature : (config.incidentId != null ? "Incident " + config.incidentId : uiBundle.getString(UiBundle.Key.ReportAny)) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAuditEntryFileHash) + ":",
               videoDigest != null ? videoDigest : uiBundle.getString(UiBundle.Key.ReportAny) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportLocation) + ":",
               filter.location != null ? filter.location : uiBundle.getString(UiBundle.Key.ReportAny) });
            // A blank row separates the header block from what follows.
            dataWriter.writeNext(new String[] { "" });

            // On configuration errors the entry query never runs, and no column title row is
            // written. Each error becomes an "Error" row in the row writer, which is flushed
            // before returning.
            if (!configErrors.isEmpty()) {
               for (String error : configErrors) {
                  writer.writeNext(new String[] { "Error", error });
               }
               writer.flush();
               return;
            }

            // This array is written once as the title row and then overwritten in place for every
            // entry. Its ten slots must stay in the same order as the ten assignments in the
            // callback.
            String values[] = {
               uiBundle.getString(UiBundle.Key.ReportTimestamp),
               uiBundle.getString(UiBundle.Key.ReportType),
               uiBundle.getString(UiBundle.Key.ReportUser),
               uiBundle.getString(UiBundle.Key.ReportAuditEntryClient),
               uiBundle.getString(UiBundle.Key.ReportAuditEntryServer),
               uiBundle.getString(UiBundle.Key.ReportLocation),
               uiBundle.getString(UiBundle.Key.ReportAuditEntryAffectedDevice),
               uiBundle.getString(UiBundle.Key.ReportAuditAffectedVideo),
               uiBundle.getString(UiBundle.Key.ReportAuditAffectedText),
               uiBundle.getString(UiBundle.Key.ReportAuditAffectedDetails) };
            writer.writeNext(values);

            // Process the matching audit entries
            final AtomicInteger processed = new AtomicInteger(0);
            // Entries are streamed in ascending time order through the callback, so rows are
            // written one at a time and never collected into a list.
            ctxt.db.auditEntries.process(filter, AuditEntryDao.AuditOrder.TIME_ASC, null, true, new QueryResultProcessor<AuditEntry>() {

               @Override
               public void process(AuditEntry entry) {

                  // Every 1000th entry flushes the row writer, so a long report reaches the file
                  // in steps.
                  processed.incrementAndGet();
                  if ((processed.get() % 1000) == 0) {
                     try {
                        writer.flush();
                     } catch (IOException iox) {
                        // process cannot throw a checked IOException, so the IOException is
                        // wrapped in an Error, which ends the query and is caught in createReport.
                        throw new Error("Error saving report to file", iox);
                     }
                  }

                  // Insert the row elements
                  int c = 0;
                  values[c++] = formatCsvDateTime(entry.getTimestamp());
                  values[c++] = entry.getEventTypeNameForLocale(filter.localeCode);
                  values[c++] = entry.getUser().getFullUsername(false);
                  values[c++] = entry.getClient();
                  values[c++] = entry.getServer();
                  // Entries without a location or affected device get a null cell instead of
                  // failing.
                  values[c++] = entry.getLocation() == null ? null : entry.getLocation().toString();
                  values[c++] = entry.getAffectedDevice() == null ? null : entry.getAffectedDevice().getDisplayId();
                  values[c++] = entry.getAffectedVideoFileUrn();
                  // Event type names and text are rendered in the filter's locale code, the same
                  // language used to parse the selected event type names.
                  values[c++] = entry.getTextForLocale(filter.localeCode);
                  values[c++] = entry.getDetailsReport();

                  // Write the row out
                  writer.writeNext(values);
               }
            });

            // Evicts the audit entries loaded during streaming from the read-only session once all
            // rows are written.
            ctxt.db.auditEntries.evictAll();
            // With no matching entries, the progress message is skipped and the writers are only
            // flushed when they are closed.
            if (processed.get() > 0) {
               dataWriter.flush();
               writer.flush();
               session.progressChanged(null, "Processed " + processed + " entries...");
            }
         }
      }
   }


   /**
    * Converts the given report config to an audit entry filter builder.
    */
   public static AuditEntryFilter.Builder filterBuilderFromConfig(AuditEntryReportConfigAdto config, Logic logic) {

      // Opens its own read-only context, separate from the caller's, and returns the builder after
      // closing it. The filter's end is config.endDate plus one day, so an end date of the 10th
      // becomes the 11th, letting entries during the end day itself fall in range.
      try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

         // Find the specified device.
         Device device = null;
         if (!StringUtil.isEmpty(config.deviceName)) {
            // A display id can match several devices, and only the first match is used. With no
            // match, device stays null.
            List<Device> deviceMatches = ctxt.db.devices.findByDisplayId(config.deviceName);
            if (!deviceMatches.isEmpty()) {
               device = deviceMatches.get(0);
            }
         }

         // Find the specified user.
         AuditFilterUser user = null;
         if (StringUtil.isNotEmpty(config.username)) {
            user = logic.findAuditFilterUserByUsername(config.username);
         }

         // Find the specified import/export job
         String exportJobSignature = null;
         if (config.exportJobId != null) {
            // Only the job's signature goes into the filter, and it is set only when the job
            // exists.
            ExportJob exportJob = ctxt.db.exportJobs.findWithJoins(config.exportJobId);
            if (exportJob != null) {
               exportJobSignature = exportJob.getSignature();
            }
         }

         // Find the specified incident
         IncidentReference incidentReference = null;
         if (config.incidentId != null) {
            Incident incident = ctxt.db.incidents.get(config.incidentId);
            if (incident != null) {
               incidentReference = new IncidentReference(incident);
            }
         }

         // Parse the specified video file digest
         Digest digest = null;
         if (!StringUtil.isEmpty(config.videoDigest)) {
            try {
               // The digest text is always treated as SHA-256. Text that toByteArray rejects with
               // an Error leaves the digest filter unset.
               digest = new Digest(Digest.DigestType.SHA_256, DigestController.toByteArray(config.videoDigest));
            } catch (Error e) {
               // Invalid digest text; leave the digest unset
               digest = null;
            }
         }

         // Build and return the filter
         return new AuditEntryFilter.Builder(logic.getServerBundle())
            .setStartDate(config.startDate)
            .setEndDate(config.endDate == null ? null : config.endDate.plusDays(1))
            .setReportTime(config.reportTime)
            .setDevice(device)
            .setIncludeEventTypes(convertEventTypeStrings(config.languageCode, config.eventTypes))
            .setVideoFileUrn(StringUtil.trimToNull(config.videoUrn))
            .setImportExportJobSignature(exportJobSignature)
            .setIncidentReference(incidentReference)
            .setUser(user)
            .setSignature(config.sigOrUserText)
            .setLikeText(config.messageLikeText)
            .setClientLikeText(config.clientLikeText)
            .setServerLikeText(config.serverLikeText)
            .setDigest(digest)
            .setLocation(config.location)
            .setLocaleCode(config.languageCode);
      }
   }


   /**
    * Converts the given translated event type names to event types, dropping any that are not recognised.
    * @param languageCode  the short locale code the event type names are written in; "en" if null.
    * @param eventTypes    the selected event type names in the report.
    * @return the matching event types, or null if no event type names were given.
    */
   private static AuditEntry.EventType[] convertEventTypeStrings(String languageCode, String[] eventTypes) {
      if (eventTypes == null || eventTypes.length == 0) {
         return null;
      }
      // Names not recognised for the language are dropped, so if every name is unknown the result
      // is an empty array rather than null, and the report header then shows an empty event type
      // list instead of "Any".
      return Arrays.stream(eventTypes)
            .map(eventType -> EventTypeUtil.getEventTypeForTranslatedEventTypeName(languageCode == null ? "en" : languageCode, eventType))
            .filter(Objects::nonNull)
            .toArray(AuditEntry.EventType[]::new);
   }

}
