/*
 * Base class for a per-profile monitor that rescans a source on a fixed-delay schedule and
 * resurrects failed automatic import jobs. Subclasses supply name(), which labels the executor,
 * and scan(), which start() runs repeatedly on that executor. resurrectImports rebuilds
 * pathsToSkipDuringScan from the jobs it examines. It fails jobs over the retry limit and retries
 * those whose backoff has passed. shutdown() stops the executor and makes a resurrection pass in
 * progress return early.
 */
package com.albenex.pss.importer;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.ImportFailWarning;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class Monitor {

    private static final Log LOG = Log.makeLog();

    protected final Logic logic;
    protected final ImportProfile importProfile;

    protected final ScheduledExecutorService executorService;

    /**
     * Refilled on each resurrectImports call with the source paths of every job found for
     * resurrection, running or not.
     */
    protected final Set<String> pathsToSkipDuringScan;

    protected boolean isShutdown = false;

    public Monitor(Logic logic, ImportProfile importProfile) {
        this.logic = logic;
        this.importProfile = importProfile;
        this.pathsToSkipDuringScan = new HashSet<>();
        // name() runs here, before subclass constructors, so it must not depend on subclass
        // fields.
        executorService = PssThreadUtil.newTimeoutExecutor(name() + "-" + importProfile.getName());
    }

    public void start(AutoImportService.ImportProcess importProcess) {
        TimerTask repeatedTask = new TimerTask() {
            public void run() {
                scan(importProcess);
            }
        };
        long rescanPeriod = importProfile.getProfile().rescanPeriod == null ? 60L : importProfile.getProfile().rescanPeriod;
        // The first scan runs after 5 seconds. Later scans wait rescanPeriod seconds (60 if unset)
        // between the end of one run and the start of the next. An exception escaping scan cancels
        // all later runs.
        executorService.scheduleWithFixedDelay(repeatedTask, 5, rescanPeriod, TimeUnit.SECONDS);
    }

    public void shutdown() {
        isShutdown = true;
        try {
            executorService.shutdownNow();
        } catch (Throwable e) {
            LOG.error(e, "Error shutting down monitor");
        }
    }

    abstract String name();

    abstract void scan(AutoImportService.ImportProcess importProcess);

    public boolean resurrectImports() {
        LOG.info("Checking import jobs for resurrection.");
        try {
            pathsToSkipDuringScan.clear();
            List<Integer> backoffSeconds = ImportProfileAdto.backoffPeriodList(importProfile.getProfile().backoffPeriod, LOG);
            for (ImportJob job : logic.importLogic().findAutomaticJobsForResurrection(importProfile)) {
                if (isShutdown) {
                    return false;
                }
                pathsToSkipDuringScan.add(job.getSourcePath());
                if (logic.importLogic().isRunningJob(job)) {
                    LOG.info("Ignoring running job '%s'", job.getSignature());
                    continue;
                }
                if (jobHasTooManyRetries(job)) {
                    logic.addWarning(ImportFailWarning.buildMaxRetries(job, UiBundle.Key.ImportFailMaxRetries.addArgs(job.getSignature(), job.getSourcePath(), importProfile.getName())));
                    logic.importLogic().failJobMaxRetries(job, importProfile.getProfile().maxRetries);

                } else if (jobReadyToResurrect(backoffSeconds, job)) {
                    final ImportJob importJob = logic.importLogic().resurrectImportJob(job);
                    // A failed space reservation ends the whole pass with false, leaving the
                    // remaining jobs for a later call.
                    if (importJob.hasFailedSpaceReservation()) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            LOG.error(e, "Error resurrecting failed jobs");
            return false;
        }
    }

    boolean jobHasTooManyRetries(ImportJob job) {
        // A null or negative maxRetries means no limit. With maxRetries 3, a job with 3 retries is
        // failed; maxRetries 0 fails every job.
        if (importProfile.getProfile().maxRetries != null && importProfile.getProfile().maxRetries >= 0) {
            return job.getRetries() >= importProfile.getProfile().maxRetries;
        }
        return false;
    }

    boolean jobReadyToResurrect(List<Integer> backoffSeconds, ImportJob job) {
        // The retry count indexes the backoff list, and counts past its end reuse the last entry.
        // For [10, 60, 300], retries 1 waits 60 s and retries 7 waits 300 s; an empty list waits
        // 0.
        int backoffTimeSeconds = backoffSeconds.isEmpty() ? 0 : backoffSeconds.get(backoffSeconds.size() - 1);
        if (job.getRetries() < backoffSeconds.size()) {
            backoffTimeSeconds = backoffSeconds.get(job.getRetries());
        }
        if (job.getLastFailedTimeStamp() != null) {
            Date whensOkToTryAgain = DateUtil.nSecondsAfter(job.getLastFailedTimeStamp(), backoffTimeSeconds, TimeZone.getDefault(), Locale.getDefault());
            // Ready once the current time is at or after the last failure plus the backoff; a job
            // with no recorded failure time is ready at once.
            return !DateUtil.isBefore(DateUtil.getNow(), whensOkToTryAgain);
        }
        return true;
    }
}
