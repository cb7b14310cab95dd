/*
 * Manages scheduled reports: it stores, audits, updates and soft-deletes them, works out when each
 * next falls due, and prunes their old report jobs. It owns a ReportJobScheduler and a
 * ScheduledReportThread, which initialise must build before logicInitComplete starts the thread
 * and before any scheduler-using method runs. Changes are committed inside Hibernate thread
 * contexts and then announced through the listener set. The add and update paths ask the scheduler
 * to recheck for pending work. The custom-schedule helpers place month-and-day end dates in the
 * current year and shift them by whole years to find the last and next run dates.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.CustomScheduleDatePair;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportHandler;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class ScheduledReportLogic extends BaseLogic {

    public static final int MAX_OLD_REPORTS_MAX = 1000;

    private static final Log LOG = Log.makeLog();
    /**
     * Used to parse a report's stored JSON config and to make a detached copy of a report before
     * an update, so the audit can compare old and new values.
     */
    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    /**
     * Makes the shutdown check and the next-pending query in getNextPendingScheduledReportJob one
     * step for concurrent callers.
     */
    private final Object scheduledReportLock = new Object();
    private ScheduledReportThread scheduledReportThread;

    private ReportJobScheduler reportJobScheduler;

    public ScheduledReportLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * The thread is created here but not started; logicInitComplete starts it.
     */
    public void initialise() {
        reportJobScheduler = new ReportJobScheduler(logic);
        scheduledReportThread = new ScheduledReportThread(reportJobScheduler, logic, listeners);
    }

    /**
     * Does nothing if initialise has not run. Calling it a second time would make Thread.start
     * throw IllegalThreadStateException.
     */
    public void logicInitComplete() {
        if (scheduledReportThread != null) {
            scheduledReportThread.start();
        }
    }

    /**
     * Shuts the scheduler down before interrupting the thread and joining it. If the calling
     * thread is interrupted during the join, the error is logged rather than rethrown.
     */
    public void shutdown() {
        if (reportJobScheduler != null) {
            reportJobScheduler.shutdown();
        }
        if (scheduledReportThread != null) {
            scheduledReportThread.interrupt();
            try {
                scheduledReportThread.join();
            } catch (InterruptedException e) {
                LOG.error(e, "Failed to shut down scheduled report thread");
            }
        }
    }

    /**
     * Rejects a null report. It then stores and audits the report in one committed transaction,
     * asks the scheduler to look for newly due work, and only after that notifies listeners.
     */
    public void addScheduledReportJob(ScheduledReport scheduledReport, AuditSession auditSession) {
        if (scheduledReport == null) {
            throw new IllegalArgumentException("scheduledReport is null");
        }
        addScheduledReportToDbAndAudit(scheduledReport, auditSession, "Added scheduled report");
        reportJobScheduler.checkForPendingJobs();
        listeners.fireScheduledReportJobAdded(scheduledReport);
    }

    /**
     * Notifies listeners that the scheduled report has been updated.
     *
     * @param scheduledReport the updated scheduled report
     */
    public void fireScheduleReportJobUpdateListener(ScheduledReport scheduledReport) {
        listeners.fireScheduledReportJobUpdated(scheduledReport);
    }

    public void checkScheduledReportsForPendingJobs() {
        reportJobScheduler.checkForPendingJobs();
    }

    /**
     * Reloads the report in this context so the change is made to the attached entity.
     * nextRunnablePeriod chooses between the next runnable period end and the plain next period
     * end. Listeners receive the reloaded instance after the commit.
     */
    public void updateScheduledReportNextPeriodEnd(ScheduledReport scheduledReport, boolean nextRunnablePeriod) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            scheduledReport = ctxt.db.scheduledReports.get(scheduledReport);

            LocalDateTime nextPeriodEnd;
            if(nextRunnablePeriod){
                nextPeriodEnd = scheduledReport.calculateNextRunnablePeriodEnd();
            } else {
                nextPeriodEnd = scheduledReport.calculateNextPeriodEnd();
            }
            
            scheduledReport.setNextPeriodEnd(nextPeriodEnd);
            ctxt.commit();
        }
        listeners.fireScheduledReportJobUpdated(scheduledReport);
    }

    private void addScheduledReportToDbAndAudit(ScheduledReport scheduledReport, AuditSession auditSession, String message) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.scheduledReports.add(scheduledReport);
            // For audit-entry reports, the stored JSON config is rebuilt into a filter so the
            // audit message can name it. An empty filter text gives, for example, "Added scheduled
            // report using no filters".
            if (scheduledReport.getType() == ReportType.AUDIT_ENTRIES) {
                AuditEntryReportConfigAdto config = GSON.fromJson(scheduledReport.getConfig(), AuditEntryReportConfigAdto.class);
                AuditEntryFilter.Builder builder = AuditEntriesReportHandler.filterBuilderFromConfig(config, logic);
                String filterText = builder.createAuditString();
                if (StringUtil.isEmpty(filterText)) {
                    message += " using no filters";
                } else {
                    message += " using filters: " + filterText;
                }
            }

            AuditEntry event = AuditLog.scheduledReportEvent(AuditEntry.EventType.SCHEDULED_REPORT_CREATE, auditSession, message);
            log(event);
            ctxt.commit();

        }
    }

    /**
     * Returns null instead of a report once the logic is shutting down. Otherwise it queries a
     * read-only context for the report due at ldtNow, using the daily cut-off from
     * getDailyEndPeriod.
     */
    public ScheduledReport getNextPendingScheduledReportJob(LocalDateTime ldtNow) {
        synchronized (scheduledReportLock) {
            if (logic.isShuttingDown()) {
                LOG.info("Shutting down - no more scheduled report jobs");
                return null;
            }

            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                return ctxt.db.scheduledReports.getNextPending(ldtNow, getDailyEndPeriod(ldtNow));
            }

        }
    }

    /**
     * With a report time of 06:00, a dateTime at 05:30 gives the same clock time one day earlier.
     * A dateTime at 06:00 or later is returned unchanged.
     */
    private LocalDateTime getDailyEndPeriod(LocalDateTime dateTime) {
        if(dateTime.toLocalTime().isBefore(logic.getSettings().getScheduledReportTime())) {
            return dateTime.minusDays(1); // Before the daily report time, the previous day's period applies
        } else {
            return dateTime;
        }
    }

    /**
     * Changes only the stored next period end; no listeners are fired and the scheduler is not
     * asked to recheck.
     */
    public void setNextPeriodEnd(Long id, LocalDateTime nextPeriodEnd) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ScheduledReport sr = ctxt.db.scheduledReports.getById(id);
            sr.setNextPeriodEnd(nextPeriodEnd);
            ctxt.commit();
        }
    }

    public List<ScheduledReport> getAllScheduledReports() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.scheduledReports.findAll();
        }
    }

    /**
     * Every report type except incident retention is included. Those reports are hidden here but
     * are still returned by getAllScheduledReports.
     */
    public List<ScheduledReport> getVisibleScheduledReports(){
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            final EnumSet<ReportType> visibleReportTypes = EnumSet.allOf(ReportType.class);
            visibleReportTypes.remove(ReportType.INCIDENT_RETENTION);
            return ctxt.db.scheduledReports.findAllOfType(visibleReportTypes);
        }
    }

    /**
     * Marks the report with a deletion time rather than removing it here, and deletes its attached
     * report jobs through report logic. Listeners are fired after the commit, while the outer
     * context is still open.
     */
    public void deleteScheduledReport(ScheduledReport scheduledReport, AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = getOuterContext()) {
            scheduledReport = ctxt.db.scheduledReports.get(scheduledReport);
            List<ReportJob> attachedReports = ctxt.db.reportJobs.getForScheduledReport(scheduledReport);
            scheduledReport.setDeletionTime(new Date());
            logic.reportLogic().deleteReportJobs(attachedReports, auditSession);
            AuditEntry event = AuditLog.scheduledReportEvent(AuditEntry.EventType.SCHEDULED_REPORT_DELETE, auditSession, "Deleting scheduled report");
            log(event);
            ctxt.commit();
            listeners.fireScheduledReportJobDeleted(scheduledReport);
        }
    }

    /**
     * Update scheduled report from ADTO.
     * @param report the ScheduledReport to update
     * @param adto the adto to update from
     */
    public void updateScheduledReport(ScheduledReport report, ScheduledReportAdto adto, AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ScheduledReport scheduledReport = ctxt.db.scheduledReports.get(report);
            // A JSON round trip gives a detached snapshot of the state before the update, which
            // auditDifference compares with the updated entity.
            ScheduledReport copyScheduledReport = GSON.fromJson(GSON.toJson(scheduledReport), ScheduledReport.class);
            int oldMaxReports = scheduledReport.getMaxOldReports();
            scheduledReport.updateFromAdto(adto);
            logic.auditLogic().auditDifference(copyScheduledReport, scheduledReport, auditSession, AuditEntry.EventType.SCHEDULED_REPORT_UPDATE);

            // Pruning is needed only when the retention limit shrinks, for example from 10 to 5.
            // It runs on commit, and deleteOldReports then reads the new limit from the entity.
            if (adto.maxOldReports < oldMaxReports) {
                ctxt.onCommit(() -> deleteOldReports(scheduledReport));
            }
            ctxt.commit();
            listeners.fireScheduledReportJobUpdated(scheduledReport);
            // The update may change when the report next falls due, so the scheduler checks again.
            reportJobScheduler.checkForPendingJobs();
        }
    }

    /**
     * The map is keyed by scheduled report id. getLatestReportForScheduledReport gets null from
     * Map.get for a report that has no entry.
     */
    public Map<Long, ReportJob> getLatestReports() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.reportJobs.getLatestReportJobsForScheduledReports();
        }
    }

    public ReportJob getLatestReportForScheduledReport(ScheduledReport scheduledReport) {
        return getLatestReports().get(scheduledReport.getId());
    }

    /*
    Updating CustomScheduledReports during import where changes are made to the Custom Schedule.
     */
    public void updateScheduleReportNextPeriodEnd(List<ScheduledReport> scheduledReports, CustomReportSchedule  newCustomReportSchedule, CustomScheduleImportResponseAdto response) {
        UiBundle.Accessor serverBundle  = logic.getServerBundle();

        for (ScheduledReport scheduledReport : scheduledReports) {
            // Both lists are fresh ArrayLists, so the helpers below can shift them in place
            // without touching the stored schedules.
            List<LocalDate> scheduledDates = getLocalDatesFromCustomDatePairs(scheduledReport.getCustomReportSchedule().getCustomReportConfiguration().getDatePairs());
            List<LocalDate> adtoDates = getLocalDatesFromCustomDatePairs(newCustomReportSchedule.getCustomReportConfiguration().getDatePairs());

            LocalDate lastRunCustomSchedule = getScheduledReportsLastRunDate(scheduledDates);

            LocalDate nextPeriodEndForNewAdto = getCustomScheduleAdtoNextRunnableReport(lastRunCustomSchedule, adtoDates);

            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                scheduledReport.setNextPeriodEnd(LocalDateTime.of(nextPeriodEndForNewAdto,scheduledReport.getReportTime()));
                // Here listeners are fired before the commit, while the other update paths fire
                // them after it.
                fireScheduleReportJobUpdateListener(scheduledReport);
                ctxt.commit();
                String scheduleName = scheduledReport.getName();
                // Missing information here, and so recreate as much as possible
                if(StringUtil.isEmpty(scheduleName)) {
                    // Builds a fallback name from the type's short name and the creation time,
                    // formatted with the server bundle.
                    scheduleName = "Scheduled " + scheduledReport.getType().shortName + " Report - " + serverBundle.formatLongDateTimeSecs(scheduledReport.getCreationTime());
                }
                response.edited.add(new CustomScheduleImportResponseScheduleAdto(scheduleName));
            }
        }
    }


    /*
    Finds the earliest of the given dates after the last run, moving the dates a year forward until one qualifies,
    and returns the day after it.
     */
    public LocalDate getCustomScheduleAdtoNextRunnableReport(LocalDate lastRun, List<LocalDate> adtoDates) {
        LocalDate nextPeriod = null;

        while (nextPeriod == null) {
            for (LocalDate adtoDate : adtoDates) {
                if (nextPeriod == null && adtoDate.isAfter(lastRun)) {
                    nextPeriod = adtoDate;
                }
                if (nextPeriod != null && adtoDate.isAfter(lastRun) && adtoDate.isBefore(nextPeriod)) {
                    nextPeriod = adtoDate;
                }
            }

            List<LocalDate> newDates = new ArrayList<>();
            for (LocalDate date: adtoDates) {
                LocalDate shiftedDate;
                shiftedDate = date.plusYears(1);
                newDates.add(shiftedDate);
            }

            adtoDates.clear();
            adtoDates.addAll(newDates);
        }

        return nextPeriod.plusDays(1);
    }

    /*
    Finds the latest end date whose following day is not after today, moving future dates a year back until one qualifies.
     */
    public LocalDate getScheduledReportsLastRunDate(List<LocalDate> endDates) {
        LocalDate now = DateUtil.getToday();
        LocalDate lastRunnable = null;

        while (lastRunnable == null) {
            for (LocalDate endDate : endDates) {
                if (lastRunnable == null && !endDate.plusDays(1).isAfter(now)) {
                    lastRunnable  = endDate;
                }

                if(lastRunnable != null && !endDate.plusDays(1).isAfter(now) && !endDate.plusDays(1).isBefore(lastRunnable)) {
                    lastRunnable  = endDate;
                }
            }

            List<LocalDate> newDates = new ArrayList<>();
            for (LocalDate date: endDates) {
                LocalDate shiftedDate = date;
                if(date.isAfter(now)) {
                    shiftedDate = date.minusYears(1);
                }
                newDates.add(shiftedDate);
            }

            endDates.clear();
            endDates.addAll(newDates);
        }

        return lastRunnable;
    }

    /**
     * Only the end month and day of each pair are used, placed in the current year. Per
     * MonthDay.atYear, an end of 29 February becomes 28 February in a non-leap year.
     */
    public List<LocalDate> getLocalDatesFromCustomDatePairs(List<CustomScheduleDatePair> datePairs) {
        List<LocalDate> datePairLocalDates = new ArrayList<>();

        datePairs.forEach(datePair ->
                datePairLocalDates.add(MonthDay.of(datePair.getEndMonth(), datePair.getEndDay()).atYear(DateUtil.getLocalDate().getYear())));

        return datePairLocalDates;
    }

    /**
     * Prunes down to the report's current retention limit, using this instance's logic.
     */
    public void deleteOldReports(ScheduledReport scheduledReport) {
        deleteOldReports(scheduledReport, scheduledReport.getMaxOldReports(), getLogic());
    }

    /**
     * Repeatedly fetches up to 20 purgeable jobs beyond the retain count in a short read-only
     * context, then deletes them with system audit. It stops at the first empty fetch and returns
     * the total deleted. Each fetch runs after the previous batch is deleted, so the loop ends
     * only once deleted jobs stop being returned.
     */
    public static int deleteOldReports(ScheduledReport scheduledReport, int retain, Logic logic) {
        int deleteBatchSize = 20;
        int nDeleted = 0;

        while (true) {
            final List<ReportJob> deletables;
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                deletables = ctxt.db.reportJobs.getForScheduledReportPurge(scheduledReport, retain, deleteBatchSize);
            }

            if (deletables.isEmpty()) {
                break;
            }

            LOG.info("Clearing %s old reports from ScheduledReport '%s'", deletables.size(), scheduledReport.getName());
            logic.reportLogic().deleteReportJobs(deletables, AuditSession.SYSTEM);
            nDeleted += deletables.size();
        }
        return nDeleted;
    }

}
