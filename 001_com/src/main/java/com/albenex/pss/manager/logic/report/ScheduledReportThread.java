/*
 * Runs a daemon loop that blocks on the report job scheduler for the next due scheduled report and
 * turns it into queued report jobs. A null result ends the loop, including the null left behind
 * when the wait is interrupted. A failure while processing is logged, sent to listeners and
 * followed by a ten-second pause before the loop continues. If the scheduler has already shut
 * down, or the pause is interrupted, the thread exits instead.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CustomScheduleDatePair;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.util.Log;

import java.util.Optional;
import java.util.logging.Logger;

public class ScheduledReportThread extends Thread {

    private final Log log;

    private final ReportJobScheduler scheduler;
    private final Logic logic;
    private final PssServerListenerSet listenerSet;

    public ScheduledReportThread(ReportJobScheduler scheduler, Logic logic, PssServerListenerSet listenerSet) {
        super("scheduled-reports");
        setDaemon(true);
        log = Log.makeLog(Logger.getLogger("ScheduledReportThread"), null);
        this.scheduler = scheduler;
        this.logic = logic;
        this.listenerSet = listenerSet;
    }

    @Override
    public void run() {
        while (true) {
            ScheduledReport scheduledReport = null;
            try {
                scheduledReport = scheduler.waitForNextPendingScheduledReportJob();
            } catch (InterruptedException e) {

            }
            if (scheduledReport == null) { // Shutdown.
                return;
            }

            try {
                processScheduledReport(scheduledReport);

            } catch (Throwable e) {
                if (!scheduler.isShutdown()) {
                    log.error(e, "Error during scheduled report thread process; sleep thread for a bit.");
                    listenerSet.fireError(e);
                    try {
                        Thread.sleep(10000L); // Back off before retrying.
                    } catch (InterruptedException ie) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Prunes old jobs before queueing new ones. A report with a custom schedule may produce one
     * job per date pair; any other report produces exactly one job.
     */
    protected void processScheduledReport(ScheduledReport scheduledReport) {

        logic.scheduledReportLogic().deleteOldReports(scheduledReport);

        // Create and queue report job(s).
        if(scheduledReport.getCustomReportSchedule() != null){
            createReportsForCustomScheduledReport(scheduledReport);
        } else{
            final ReportJob reportJob = new ReportJobFactory().createScheduledReport(scheduledReport, logic.getServerBundle());
            logic.reportLogic().addReportJob(reportJob, scheduledReport, AuditSession.SYSTEM);
        }
    }

    private void createReportsForCustomScheduledReport(ScheduledReport scheduledReport) {
        // Pairs for which the factory returns an empty Optional are skipped. Each present job is
        // queued with system audit.
        for(CustomScheduleDatePair datePair: scheduledReport.getCustomReportSchedule().getCustomReportConfiguration().getDatePairs()){
            final Optional<ReportJob> reportJob = new ReportJobFactory().createCustomScheduledReport(scheduledReport, datePair, logic.getServerBundle());
            reportJob.ifPresent(job -> logic.reportLogic().addReportJob(job, scheduledReport, AuditSession.SYSTEM));
        }
    }

}
