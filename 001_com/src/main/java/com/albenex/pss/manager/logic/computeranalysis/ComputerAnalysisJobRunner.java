/*
 * Runs one analysis job at a time on a background daemon thread, wrapping the job in a
 * ComputerAnalysisProcess. Cancel and shutdown interrupt both the process and the thread. The
 * interrupted flag is guarded by the runner's monitor; it stops a job that has not yet started and
 * keeps the error from being logged. After a failed run, the next run waits ten seconds before it
 * starts. When the thread ends it clears its state and calls jobComplete, except during shutdown.
 */
package com.albenex.pss.manager.logic.computeranalysis;

import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

public class ComputerAnalysisJobRunner implements JobRunner {
  private static final Log LOG = Log.makeLog();

  private final Logic logic;

  private boolean interrupted;
  private boolean shutdown;
  private boolean lastRunWasError;
  private Thread runningThread;
  private ComputerAnalysisProcess process;

  public ComputerAnalysisJobRunner(Logic logic) {
    this.logic = logic;
  }

  @Override
  public void runJob(ComputerAnalysisJob job, JobRunProgressListener listener) {
    this.process = new ComputerAnalysisProcess(logic, job, listener);
    this.runningThread = new Thread(() -> {
      try {
        // back off after a failed run before trying again
        if (lastRunWasError) {
          // A cancel during this wait throws InterruptedException, so lastRunWasError is not reset
          // and the next run also waits.
          Thread.sleep(10000L);
          lastRunWasError = false;
        }
        // Inside the lambda, this is the runner, so this block shares a lock with cancelJob.
        synchronized (this) {
          if (this.interrupted) {
            return;
          }
        }
        this.process.processJob();
      } catch (Throwable t) {
        synchronized (this) {
          // Exceptions caused by a cancel or shutdown leave interrupted true, so they are not
          // logged and do not trigger the back-off.
          if (!this.interrupted) {
            LOG.error(t, "Error running analysis");
            lastRunWasError = true;
          }
        }
        if (t instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
      } finally {
        synchronized (this) {
          this.runningThread = null;
          this.process = null;
          // Resetting the fields lets the next runJob start with no cancel pending.
          this.interrupted = false;
          // On shutdown the listener is never told the job completed.
          if (this.shutdown) {
            return;
          }
        }
        listener.jobComplete();
      }
    });
    // The thread name is "analysis-" followed by the first eight characters of the signature's
    // string form.
    this.runningThread.setName("analysis-" + job.getSignature().toString().substring(0, 8));
    this.runningThread.setDaemon(true);
    this.runningThread.start();
  }

  @Override
  public synchronized void cancelJob() {
    if (!this.shutdown) {
      // A null process means no job is running, so the cancel does nothing.
      if (this.process != null) {
        this.interrupted = true;
        this.process.interrupt(false);
        this.runningThread.interrupt();
      }
    }
  }

  @Override
  public void shutdown() {
    if (this.process != null) {
      this.shutdown = true;
      this.interrupted = true;
      this.process.interrupt(true);
      this.runningThread.interrupt();
    }
  }

}
