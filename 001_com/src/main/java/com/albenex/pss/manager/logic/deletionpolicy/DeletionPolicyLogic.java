/*
 * Manages the stored deletion policy: it supplies defaults, fills the settings transfer object
 * with forecasts and display names, and saves edits together with the matching incident retention
 * scheduled report. It also streams a CSV preview of how each video file's deletion date would
 * change and counts files due for deletion. Settings writes go through the settings logic with an
 * audit session, while report toggling and database reads each open their own context. Category
 * and ordering checks are handed to DeletionPolicyCategoryUpdateHelper.
 */
package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.webserver.api.dto.DeletionPolicySettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ReportDateFormatter;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

public class DeletionPolicyLogic {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;

    public DeletionPolicyLogic(Logic logic) {
        this.logic = logic;
    }

    /**
     * Durations are in seconds, with 86400 seconds per day; for example 30 * 86400 = 2,592,000 for
     * a month, and 365 * 5 * 86400 = 157,680,000 for the audit log period, which still fits in an
     * int.
     */
    public static DeletionPolicy createDefaultDeletionPolicy() {
        return DeletionPolicy.builder()
                             .incidentConfigurationType(IncidentDeletionPolicy.ConfigurationType.never_delete)
                             // General retention and delete rules
                             .keepForSecsAfterRecord(  30 * 86400        ) // One month
                             .keepForSecsAfterOffload(  7 * 86400        ) // One week removal time
                             .keepForSecsAfterRemovedFromIncident(  7 * 86400        ) // One week
                             // Deletion requested
                             .keepForSecsAfterDeleteRequested(  7 * 86400        ) // One week
                             .forceDeleteSecsAfterRecord(  365 * 86400        ) // One year
                             // Exports and requests
                             .autoDeleteExports(true)
                             .keepExportsForSecs( 14 * 86400        ) // 2 weeks
                             // Bookmarkable
                             .autoDeleteBookmarkedFootage(true)
                             .keepBookmarkedForSecsAfterRecord( 90 * 86400        ) // 90 days
                             // By default, configure audit log retention to 5 years
                             .keepAuditLogsForSecs( 365 * 5 * 86400) // 5 years : approx 1825 days
                             .keepAuditLogsForAtLeastYears(1)
                             .build();
    }


    /**
     * The forecast runs on the result of clonePolicy with its type forced to advanced_config,
     * while the display names are read from the stored policy with its real type.
     */
    public void populateAdto(DeletionPolicySettingsAdto adto, PssVisit visit, CFLocale locale) {
        DeletionPolicy policy = logic.settingsLogic().getSettings().getDeletionPolicy();
        DeletionPolicyLogicAdtoFieldHelper helper = new DeletionPolicyLogicAdtoFieldHelper(logic);

        // The forecast is always calculated as if the advanced config were selected
        DeletionPolicy advancedConfigTestPolicy = policy.clonePolicy();
        advancedConfigTestPolicy.setIncidentRetentionConfigurationType(IncidentDeletionPolicy.ConfigurationType.advanced_config);
        helper.forecastNowAndThenFor(advancedConfigTestPolicy, visit, locale).applyAdvancedConfigEstimation(adto);

        helper.addInCustomFieldDisplayNames(policy, adto);
    }


    /**
     * The report is disabled when the incident configuration is never_delete or notification is
     * off, and enabled otherwise. Either change is committed in its own context before the
     * settings update below runs.
     */
    public void updateDeletionPolicy(DeletionPolicySettingsAdto adto, AuditSession auditSession) {
        ScheduledReport currentReport = logic.getSettings().getIncidentRetentionScheduledReport();
        ScheduledReport updatedReport =
                IncidentDeletionPolicy.ConfigurationType.never_delete.equals(adto.incident.configurationType) || !adto.incident.notifyWhenIncidentsNearDeletion
                        ? disableIncidentRetentionReport(currentReport)
                        : enableIncidentRetentionReport(currentReport);
        // The policy, the chosen report and videosScheduledDeletedInSecs are applied in one
        // updateSettings call, recorded under the caller's audit session.
        logic.settingsLogic().updateSettings(settings -> {
            settings.updateDeletionPolicy(adto.toDeletionPolicy(), updatedReport);
            settings.setVideosScheduledDeletedInSecs(adto.videosScheduledDeletedInSecs);
        }, auditSession);
    }


    /**
     * Nothing is queried until the returned StreamingOutput is written. Each row compares one
     * file's scheduled deletion under the old configuration with the new one.
     */
    public StreamingOutput getStreamingOutputForDeletionPolicyConfigChanges(UiBundle.Accessor clientBundle, DeletionPolicySettingsAdto oldConfig, DeletionPolicySettingsAdto newConfig) {
        return outputStream -> {
            Function<Date, String> dateFormatter = ReportDateFormatter::formatDate;
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

            // The header lists six columns, and each row below writes exactly six fields in this
            // order.
            writer.write("file name,urn,device,original date,new date,reason\n");

            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                // The cutoff is the start of the next day in the default time zone and locale. Any
                // new date before it is shown as the immediate label rather than a date.
                Date tomorrow = DateUtil.nDaysAfter(DateUtil.startOfToday(), 1, TimeZone.getDefault(), Locale.getDefault());
                String immediateLabel = clientBundle.getString(UiBundle.Key.DeletionPolicyChangeSummaryImmediate);
                // The callback runs once per file reported by calculateDeletionPolicyChange. An
                // IOException on one row is caught inside the callback, so iteration carries on
                // with the next file.
                ctxt.db.videoFiles.calculateDeletionPolicyChange(oldConfig.toDeletionPolicy(), newConfig.toDeletionPolicy(), info -> {
                    try {
                        // Double any quotes in the name so the quoted CSV field stays intact
                        writer.write("\""+String.valueOf(info.getVideoFile().getOriginalName()).replace("\"", "\"\"")+"\"");
                        writer.write(',');
                        writer.write(info.getVideoFile().getUrn());
                        writer.write(',');
                        writer.write(info.getDevice().getShortId());
                        writer.write(',');
                        // The field is left empty when the old configuration scheduled no
                        // deletion.
                        writer.write(info.getOldDeletionInfo().getScheduledDeletionDate() != null ? dateFormatter.apply(info.getOldDeletionInfo().getScheduledDeletionDate()) : "");
                        writer.write(',');
                        Date newScheduled = info.getNewDeletionInfo().getScheduledDeletionDate();
                        writer.write(evaluateNewScheduledStringForStreamingOutput(newScheduled, tomorrow, immediateLabel, dateFormatter));
                        writer.write(',');
                        writer.write(info.getNewDeletionInfo().getDeleteDateExplanation(dateFormatter, clientBundle, true));
                        writer.write('\n');
                    } catch(IOException e) {
                        // Write failures for a row are ignored
                    }
                });
            }
            // Closing the writer flushes the buffered UTF-8 text into the stream. This happens
            // after the read-only context has closed.
            writer.close();
        };
    }

    /**
     * Counts files whose deletion under the given settings falls before a cutoff one week from
     * now.
     */
    public int countVideoFilesForDeletion(DeletionPolicySettingsAdto deletionPolicySettingsAdto) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            Date now = DateUtil.getNow();
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 milliseconds. This is computed in int
            // arithmetic, stays below the int limit, and is then widened to long.
            long millisToAdd = 7 * 24 * 60 * 60 * 1000;                                                                  // Add a week

            return ctxt.db.videoFiles.countVideoFilesForDeletion(deletionPolicySettingsAdto.toDeletionPolicy(), DateUtil.plusMillis(now, millisToAdd));
        }
    }


    /**
     * There are three outcomes. A null date gives an empty field, meaning the file is not deleted.
     * A time earlier today gives the immediate label because it is before tomorrow's start. A time
     * at or after the start of tomorrow is formatted as a date.
     */
    private static String evaluateNewScheduledStringForStreamingOutput(Date newScheduled, Date tomorrow, String immediateLabel, Function<Date, String> dateFormatter) {
        if ( newScheduled == null ) {
            return "";                                                                                                  // The file doesn't get deleted
        }
        else if ( newScheduled.before(tomorrow) ) {
            return immediateLabel;                                                                                      // this will be deleted immediately
        }
        else {
            return dateFormatter.apply(newScheduled);                                                                   // some point in the future
        }
    }

    /**
     * There are three cases. With no report, a new one is built, saved and committed. A disabled
     * report is reloaded, enabled and committed, and the reloaded instance is returned. An already
     * enabled report is returned untouched, with no database access.
     */
    private ScheduledReport enableIncidentRetentionReport(ScheduledReport existing) {
        LOG.info("Enabling the incident retention report");
        if ( existing == null ) {
            ScheduledReport report;
            try(PssHibernateThreadContext ctxt = logic.getContext()) {
                report = makeScheduledReportForIncidentRetention();
                ctxt.db.scheduledReports.save(report);
                ctxt.commit();
            }
            return report;
        }
        else {
            if ( !existing.isEnabled() ) {
                ScheduledReport report;
                try(PssHibernateThreadContext ctxt = logic.getContext()) {
                    // The report is fetched through this context so that setEnabled acts on an
                    // entity the commit will persist.
                    report = ctxt.db.scheduledReports.get(existing);
                    report.setEnabled(true);
                    ctxt.commit();
                }
                return report;
            } else {
                return existing;
            }
        }
    }

    /**
     * Builds a daily report covering one day, run at midnight and keeping at most one old report.
     * evaluateNextRunTime is called last so it sees the frequency and report time already set.
     */
    private ScheduledReport makeScheduledReportForIncidentRetention() {
        ScheduledReport report = new ScheduledReport();
        report.setName("_deletion_policy_incident_retention");
        report.setType(ReportType.INCIDENT_RETENTION);
        report.setFrequency(new TimePeriod(TimePeriod.Period.DAY, 1));
        report.setReportPeriod(new TimePeriod(TimePeriod.Period.DAY, 1));
        report.setCreationTime(DateUtil.getNow());
        report.setEnabled(true);
        report.setReportTime(LocalTime.of(0, 0)); // midnight
        report.setMaxOldReports(1);
        report.evaluateNextRunTime();
        return report;
    }

    /**
     * A null report is returned as null, so disabling never creates a report. Otherwise it is
     * reloaded in a new context, disabled and committed.
     */
    private ScheduledReport disableIncidentRetentionReport(ScheduledReport report) {
        LOG.info("Disabling the incident retention report");
        if ( report != null ) {
            try(PssHibernateThreadContext ctxt = logic.getContext()) {
                report = ctxt.db.scheduledReports.get(report);
                report.setEnabled(false);
                ctxt.commit();
            }
        }
        return report;
    }


    /**
     * A new helper is built on each call. It reads the current settings and writes back only when
     * a category or ordering change is found.
     */
    public void checkPolicyAndUpdateAgainstCustomFields() {
        new DeletionPolicyCategoryUpdateHelper(logic).checkPolicyAndUpdateAgainstCustomFields();
    }
}
