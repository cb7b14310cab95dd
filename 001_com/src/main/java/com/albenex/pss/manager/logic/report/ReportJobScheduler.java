/*
 * Blocks a worker thread until a scheduled report is due. Between polls of the scheduled-report
 * logic, the thread sleeps on this object's monitor. Other threads call checkForPendingJobs to
 * wake it early, or shutdown to stop it; after shutdown, the waiting method returns null. Before
 * returning a due report, it skips past any runs whose time has already passed and saves the new
 * next period end.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportJobScheduler {
	private static final Log LOG = Log.makeLog();

	private AtomicBoolean active = new AtomicBoolean(false);
    private Logic logic;

    public ReportJobScheduler(Logic logic) {
    	this.logic = logic;
    	active.set(true);
    }

    /**
     * Loops until a report is found or the scheduler is shut down, so it returns null only after
     * shutdown. The lookup and the wait hold the same monitor, so a notify can't slip in between
     * them and be lost.
     */
    public ScheduledReport waitForNextPendingScheduledReportJob() throws InterruptedException {
        ScheduledReport scheduledReport = null;
        while (active.get() && scheduledReport == null) {
            LocalDateTime ldtNow = DateUtil.getLocalDateTime();
            synchronized (this) {
                scheduledReport = logic.scheduledReportLogic().getNextPendingScheduledReportJob(ldtNow);

                if (scheduledReport == null) {
                	// Sleep until the next 5 minute boundary or the report generation time - whichever is sooner.
                	long timeUntilSettingsSchedule = (long) logic.getSettings().getScheduledReportTime().toSecondOfDay() - ldtNow.toLocalTime().toSecondOfDay();
                	if (timeUntilSettingsSchedule < 0) {
                		timeUntilSettingsSchedule += 86_400;
                	}
                	// The extra second makes the wake-up land just past the boundary rather than
                	// on it.
                	long secondsToWait = (Math.min(getSecondsToNextMinuteBoundary(ldtNow, 5), timeUntilSettingsSchedule)) + 1;
                    wait(secondsToWait * 1000);
                }
            }
            if (scheduledReport != null) {
                // This scheduled report will run - but how many were skipped to get to it
                int reportsSkipped = 0;
                // Moves the in-memory period end forward while the following period's run time is
                // not after now, so only the latest missed run is executed.
                while (!scheduledReport.calculateJobRunTime(scheduledReport.calculateNextPeriodEnd(),
                        logic.getSettings().getScheduledReportTime()).isAfter(ldtNow)) {
                    reportsSkipped++;
                    scheduledReport.setNextPeriodEnd(scheduledReport.calculateNextPeriodEnd());
                }
                if (reportsSkipped > 0) {
                    // This will permanently advance the reports next run date past those that have been skipped.
                    logic.scheduledReportLogic().setNextPeriodEnd(scheduledReport.getId(), scheduledReport.getNextPeriodEnd());
                    LOG.info(reportsSkipped + " reports skipped");
                }
            }
        }
        return scheduledReport;
    }

    /**
     * Counts seconds to the next multiple of intervalMins past the hour; at 10:07:30 with an
     * interval of 5 it targets minute 10, giving 150 seconds. At minute 55 the target is minute
     * 60, which plusMinutes carries into the next hour.
     */
    public static long getSecondsToNextMinuteBoundary(LocalDateTime now, int intervalMins) {
    	assert 60 % intervalMins == 0 : "intervalInMinutes must divide exactly into 60";
    	int nextBoundaryMinutes = (now.getMinute() / intervalMins) * intervalMins + intervalMins;
        LocalDateTime nextBoundary = now.withMinute(0).withSecond(0).plusMinutes(nextBoundaryMinutes);
        return Duration.between(now, nextBoundary).getSeconds();
    }

    public synchronized void checkForPendingJobs() {
        // Wakes the waiting thread so it polls at once instead of waiting out its timer.
        notify();
    }

    public synchronized void shutdown() {
        // The flag is cleared before notifying, so the woken loop exits instead of polling again.
        active.set(false);
        notify();
    }

    public boolean isShutdown() {
        return !active.get();
    }
}
