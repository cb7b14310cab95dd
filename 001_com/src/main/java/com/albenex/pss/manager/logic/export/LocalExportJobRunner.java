/*
 * Runs one export job at a time on a daemon thread named after the job, and reports metrics to the
 * listener when the job ends. runJob, shutdown, cancelJob and the worker all read and write the
 * same fields under the runner's monitor. After a run that failed, the next run waits ten seconds
 * before it starts. Once shutdown has begun, later cancel requests are ignored.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

public class LocalExportJobRunner implements ExportJobRunner {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ExportJobCategory category;
    private final boolean preferred;

    /**
     * Set by a run that failed without being interrupted, and cleared by the next run after its
     * delay.
     */
    private boolean lastRunWasError;

    private Thread runningThread;
    /** The currently running export generator */
    private ExportThread exportGenerator;
    /** Will be true if the job we are processing is interrupted */
    private boolean interrupted;
    /** Set to true once shutdown has started; later cancel requests are then ignored */
    private boolean suspending;

    public LocalExportJobRunner(Logic logic, ExportJobCategory category, boolean preferred) {
        this.logic = logic;
        this.category = category;
        this.preferred = preferred;
    }

    @Override
    public synchronized void shutdown() {
        // Shutdown passes true to the generator's interrupt, while cancelJob passes false.
        if (exportGenerator != null) {
            suspending = true;
            interrupted = true;
            exportGenerator.interrupt(true);
            runningThread.interrupt();
        }
    }

    @Override
    public ExportJobCategory getCategory() {
        return category;
    }

    @Override
    public boolean isPreferred() {
        return preferred;
    }

    @Override
    public synchronized void runJob(final ExportJob job, final ExportJobRunProgressListener listener) {
        exportGenerator = new ExportThread(logic, job, listener);

        runningThread = new Thread(() -> {
            try {
                // The delay is 10,000 ms; an interrupt during the sleep reaches the catch below.
                if (lastRunWasError) {
                    Thread.sleep(10000);
                    lastRunWasError = false;
                }

                // In the lambda, this is the runner itself, so the lock is shared with shutdown
                // and cancelJob; a job cancelled during the delay never starts.
                synchronized (this) {
                    if (interrupted) {
                        return;
                    }
                }

                exportGenerator.processJob();
            } catch (final Throwable t) {
                synchronized (this) {
                    // An exception caused by a cancel or shutdown is neither logged nor counted
                    // toward the next run's delay.
                    if (!interrupted) {
                        LOG.error(t, "Error running export");
                        /* Delay the next run after an error */
                        lastRunWasError = true;
                    }
                }
            } finally {
                // Metrics are read before the generator field is cleared below.
                final ExportJobMetrics metrics = exportGenerator.getExportMetrics();

                // The fields are cleared so the next runJob starts clean; suspending is left set.
                synchronized (this) {
                    runningThread = null;
                    exportGenerator = null;
                    interrupted = false;
                }

                // The listener is called outside the lock.
                listener.jobComplete(metrics);
            }
        });

        /* Name the thread after the job */
        runningThread.setName(
                "export-" + job.getProfileType().toString().toLowerCase() + "-" + job.getSignature()
        );
        runningThread.setDaemon(true);
        runningThread.start();
    }

    @Override
    public synchronized void cancelJob() {
        if (!suspending && exportGenerator != null) {
            interrupted = true;
            exportGenerator.interrupt(false);
            runningThread.interrupt();
        }
    }

    @Override
    public int getLoad() {
        return 51;
    }
}
