/*
 * A daemon worker that processes pending report jobs one at a time. The run loop asks ReportLogic
 * for the next pending job while holding this thread's monitor, and waits on that monitor when
 * there is none. It is woken by checkForPendingJobs or by shutdown's interrupt. processJob
 * estimates the size, reserves space, clears the directory, runs the type's handler, optionally
 * auto-copies the CSV, records the final size, saves, and sends the completion notification. Loop
 * errors go to listeners and are followed by a ten-second pause.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationHandlerFactory;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ReportDateFormatter;
import com.albenex.pss.util.StringUtil;

public class ReportThread extends Thread {

    private static final Log LOG = Log.makeLog();

    InitSettings initSettings;

    Logic logic;

    private PssServerListenerSet listenerSet;

    /**
     * Replaced by each updated copy that ReportLogic returns during processJob, and read from
     * other threads by getPercentComplete.
     */
    private ReportJob currentJob;

    /**
     * Volatile so a flag set by the thread calling shutdown is seen by the loop.
     */
    private volatile boolean shutdown;


    public ReportThread(
            final InitSettings initSettings,
            final Logic logic,
            final PssServerListenerSet listenerSet) {
        super("report");
        setDaemon(true);

        this.initSettings = initSettings;
        this.logic = logic;
        this.listenerSet = listenerSet;

        // These formatter settings are static, so they apply process-wide, not just to this
        // thread.
        ReportDateFormatter.setDateFormat(initSettings.getReportsDateFormat());
        ReportDateFormatter.setDateTimeFormat(initSettings.getReportsDateTimeFormat());
        ReportDateFormatter.setUseUtc(initSettings.getReportsUseUtc());
    }

    /**
     * Returns null when no job has started yet. Jobs are matched by id because currentJob is
     * replaced by fresh copies as the job is saved.
     */
    public Integer getPercentComplete(final ReportJob job) {
        assert job != null;
        if (currentJob == null) {
            return null;
        }
        // Reads the progress percentage from the current job, and only when the job passed in is
        // the current job.
        synchronized (currentJob) {
            return currentJob.getId().equals(job.getId()) ? currentJob.getGenerationPercent() : null;
        }
    }

    /**
     * Takes the same monitor that run holds while checking and waiting, so a wake-up cannot land
     * between the pending check and wait() and be lost.
     */
    public synchronized void checkForPendingJobs() {
        notify();
    }

    @Override
    public void run() {
        while (!shutdown) {
            try {
                final ReportJob job;
                synchronized (this) {
                    job = logic.reportLogic().getNextPendingReportJob();
                    if (!shutdown && job == null) {
                        try {
                            wait();
                        } catch (final InterruptedException e) {
                            // An interrupt from shutdown simply ends the wait, and the loop
                            // condition then exits. Any other interrupt goes to the outer catch.
                            if (shutdown) {
                                //ignore
                            } else {
                                throw e;
                            }
                        }
                    }
                }
                if (job != null) {
                    processJob(job);
                }
            } catch (final Throwable e) {
                // Any failure, including one from processJob, is reported and followed by a
                // ten-second pause, so a persistent error does not spin the loop.
                listenerSet.fireError(e);
                try {
                    Thread.sleep(10000);
                } catch (final InterruptedException ie) {
                    if (shutdown) {
                        //ignore
                    } else {
                        LOG.error(ie, "Error sleeping waiting for pending report jobs");
                    }
                }
            }
        }
    }

    /**
     * The flag is set before interrupting so the interrupted wait or sleep sees it and exits
     * quietly. join blocks until run returns.
     */
    public void shutdown() {
        shutdown = true;
        interrupt();
        try {
            LOG.info("report thread joining...");
            join();
            LOG.info("report thread joined");
        } catch (final InterruptedException e) {
            LOG.error(e, "Interrupted joining report thread");
        }
    }

    /**
     * Any setup failure marks the job failed with a message, and report generation is then
     * skipped. The directory is emptied with deleteNow so generation starts from an empty
     * directory.
     */
    void processJob(final ReportJob newJob) throws Throwable {
        LOG.info("Creating report: %s (%s)", newJob.getName(), newJob.getSignature());
        currentJob = newJob;
        ReportSession session = new ReportSession() {

            @Override
                public void progressChanged(Integer percentComplete, String statusMsg) {
                    listenerSet.fireReportJobProgress(currentJob, percentComplete, statusMsg);
                }
        };
        ReportHandler handler = null;
        ExclusiveFileStoreDir reportDir = null;
        try {
            try {
                handler = getHandlerForJob(currentJob);
                long allocatedSpace = handler.getMaxBytesUsedEstimate(currentJob, session, logic);
                currentJob = logic.reportLogic().reserveSpaceForReportJob(currentJob, allocatedSpace);
                // The estimate is recorded as the size until the real on-disk size is known.
                currentJob.setSize(allocatedSpace);
                reportDir = logic.getExclusiveFileStoreDir(currentJob);
                reportDir.deleteNow();
            } catch (FileStoreUnavailableException fsx) {
                LOG.error(fsx, "Cannot create report - file system unavailable");
                currentJob.reportFailed("Error accessing filespaces");
            } catch (FilesystemFull fx) {
                LOG.error("Cannot create report - file system full");
                currentJob.reportFailed("There was not enough space to create this report.  Either delete some older reports or allocate more space for reports.");
            } catch (Throwable t) {
                LOG.error(t, "error creating report folder");
                currentJob.reportFailed("There was an error creating the folder for this report:\n\n " + StringUtil.errorToString(t));
            }
            ReportFileStore reportFileStore = null;
            // The job is marked starting and saved before the handler runs, so listeners and the
            // database show it generating.
            if (!currentJob.isFailed()) {
                reportFileStore = new ReportFileStore(reportDir, initSettings.getReportsUseUtf8Bom());
                try {
                    LOG.info("Starting report...");
                    currentJob.reportStarting();
                    currentJob = logic.reportLogic().updateReportJob(currentJob, AuditSession.SYSTEM);
                    currentJob = handler.createReport(currentJob, reportFileStore, session, logic);
                    // An auto-copy failure lands in the same catch, so the whole job is marked
                    // failed.
                    logic.reportLogic().copyCsvReportToAutoCopyFolderIfRequired(currentJob, reportDir);
                } catch (Throwable t) {
                    LOG.error(t, "Error creating report.");
                    currentJob.reportFailed("Error creating report: " + StringUtil.errorToString(t));
                }
            }
            // If the output is not viewable, it is deleted and the size cleared, which makes
            // updateReportJob release the reservation. If it is viewable, the real on-disk size is
            // recorded, and updateReportJob writes it to the reserved object.
            if (currentJob.getFileSpace() != null) {
                if (!currentJob.isReadyToView()) {
                    if (reportDir != null) {
                        reportDir.deleteNow();
                    }
                    currentJob.setSize(null);
                } else if (reportFileStore != null) {
                    currentJob.setSize(reportFileStore.getTotalSizeOnDisk());
                }
            }
            try {
                currentJob = logic.reportLogic().updateReportJob(currentJob, AuditSession.SYSTEM);
            } finally {
                // The final progress event fires even if the save throws, with a null percentage
                // and the job's report as the message.
                listenerSet.fireReportJobProgress(currentJob, null, currentJob.getReport());
            }
        } finally {
            // The directory lock is released before the notification step.
            IoUtil.close(reportDir);
        }
        //fire alert if set.
        logic.notificationLogic().doReportCompleteNotificationIfRequired(new ReportNotificationHandlerFactory(), currentJob);
    }

    public ReportHandler getHandlerForJob(ReportJob job) {
        return job.getType().handler();
    }

    /**
     * Handlers report progress through this callback, and processJob forwards each call as a
     * listener progress event for the current job.
     */
    public interface ReportSession {
        void progressChanged(Integer percentComplete, String statusMsg);
    }
}
