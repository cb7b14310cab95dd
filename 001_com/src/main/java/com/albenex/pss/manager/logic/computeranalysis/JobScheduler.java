/*
 * Hands pending computer-analysis jobs from the database to idle JobRunner instances and tracks
 * each running job until its runner reports completion. Idle runners wait in a FIFO queue, and
 * each start takes the head runner and the next pending job that is not already running. It
 * records a RunningAnalysis under both the runner and the job id and gives the runner a progress
 * listener. Progress and completion callbacks, cancellation and status queries all synchronize on
 * one mutex. On completion the runner goes back to the queue, any cancel callback runs, and the
 * next job is started; shutdown stops further scheduling and signals busy runners.
 */
package com.albenex.pss.manager.logic.computeranalysis;

import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.JobProgress;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class JobScheduler {

  private static final Log LOG = Log.makeLog();

  private final Logic logic;
  private final PssServerListenerSet listeners;

  /**
   * Per-job record shared by the scheduler and the listener given to the runner; its fields are
   * written while holding mutex.
   */
  private static class RunningAnalysis {
    ComputerAnalysisJob job;
    JobRunner runner;
    JobProgress progress = new JobProgress();
    // If job is to be cancelled, in the process of being cancelled, will be cancelled
    boolean cancelling;
    boolean abandoned;
    Runnable onFinished;
    /**
     * Runs the callback stored by cancelJob, if there is one; handleJobComplete calls it after the
     * job's bookkeeping is removed.
     */
    void finished() {
      if (onFinished != null) {
        onFinished.run();
      }
    }
    /**
     * Cancellation and abandonment text takes priority over the runner's own progress message, so
     * a job being cancelled no longer shows its last runner status.
     */
    String getStatusMessage() {
      if (cancelling) {
        if (abandoned) {
          return "Cancelling (cleaning up)";
        } else {
          return "Cancelling";
        }
      } else if (abandoned) {
        return "Awaiting retry";
      } else {
        return progress.getStatusMessage();
      }
    }
  }

  /**
   * Set by shutdown(); once true, startNextPendingAnalysis starts nothing.
   */
  private boolean shutdown = false;
  private final Object mutex = new Object();
  /**
   * Idle runners in FIFO order; a runner leaves the queue when it gets a job and rejoins at the
   * tail when the job completes.
   */
  private Queue<JobRunner> runners = new LinkedList<>();
  /**
   * Two indexes over the same RunningAnalysis records; startJobNow and handleJobComplete always
   * add and remove both together.
   */
  private HashMap<JobRunner, RunningAnalysis> runningJobByRunner = new HashMap<>();
  private HashMap<Long, RunningAnalysis> runningJobsById = new HashMap<>();

  public JobScheduler(Logic logic, PssServerListenerSet listeners) {
    this.logic = logic;
    this.listeners = listeners;
  }

  /**
   * Queuing a new runner triggers an immediate attempt to start a pending job.
   */
  public void addRunner(JobRunner runner) {
    synchronized(mutex) {
      runners.add(runner);
      startNextPendingAnalysis();
    }
  }

  /**
   * If the job is not running, onCancel runs at once; otherwise it is stored and runs when the
   * runner reports completion. A second cancel of a job that is already cancelling returns early,
   * and its onCancel is never run.
   */
  public void cancelJob(ComputerAnalysisJob job, Runnable onCancel) {
    synchronized(mutex) {
      RunningAnalysis analysis = runningJobsById.get(job.getId());
      if (analysis != null) {
        if (analysis.cancelling) {
          // Already cancelling
          return;
        }
        analysis.cancelling = true;
        analysis.onFinished = onCancel;
        // The job shows the cancelling status with 0 percent until the runner finishes.
        job.updateProgress(analysis.getStatusMessage(), 0);
        listeners.fireComputerAnalysisJobUpdated(job);
        if (!analysis.abandoned) {
          analysis.runner.cancelJob();
        }
      } else {
        onCancel.run();
      }
    }
  }

  /**
   * Starts at most one job per call, and only when the head runner is idle and a pending job
   * exists. The runner is dequeued only after a job is found, so with nothing pending the runner
   * stays queued.
   */
  private void startNextPendingAnalysis() {
    synchronized(mutex) {
      // Checking shutdown before getNextJob avoids opening a database context.
      if (shutdown || logic.isShuttingDown()) {
        // Avoid the extra DB load
        return;
      }
      JobRunner runner = getNextRunner();
      if (runner != null) {
        ComputerAnalysisJob job = getNextJob();
        if (job != null) {
          JobRunner removedRunner = runners.poll();
          assert removedRunner == runner;
          startJobNow(runner, job);
        }
      }
    }
  }

  private ComputerAnalysisJob getNextJob() {
    try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      // Running job ids are passed in so a job already on a runner is not handed out again.
      ComputerAnalysisJob job = ctxt.db.computerAnalysis.getNextPending(runningJobsById.keySet());
      if (job == null) {
        LOG.info("No pending job");
      }
      return job;
    }
  }

  private JobRunner getNextRunner() {
    JobRunner runner = runners.peek();
    // Only the head runner is used, and only while it has no job running
    if (runner == null || runningJobByRunner.containsKey(runner)) {
      LOG.info("Blocked %s", runners.size());
      runner = null;
    }
    return runner;
  }

  private void startJobNow(final JobRunner runner, final ComputerAnalysisJob job) {
    LOG.info("Starting job %s", job.getSignature());
    final RunningAnalysis running = new RunningAnalysis();
    running.job = job;
    running.runner = runner;
    running.progress.update("starting", 0);
    job.setRunning(true);
    runningJobByRunner.put(runner, running);
    runningJobsById.put(job.getId(), running);
    // The listener captures this runner and record; comparing runningJobByRunner.get(runner) with
    // running ignores callbacks whose record has already completed, such as a progress report
    // arriving after jobComplete.
    runner.runJob(job, new JobRunProgressListener() {

      @Override
      public void jobProgress(JobProgress progress) {
        synchronized(mutex) {
          if (runningJobByRunner.get(runner) == running) {
            // Progress from a cancelling or abandoned job is dropped so it cannot overwrite the
            // cancelling status.
            if (!running.cancelling && !running.abandoned) {
              running.progress.copyFrom(progress);
              job.updateProgress(running.getStatusMessage(), progress.getPercentComplete());
              listeners.fireComputerAnalysisJobUpdated(job);
            }
          }
        }
      }

      @Override
      public void jobComplete() {
        synchronized(mutex) {
          if (runningJobByRunner.get(runner) == running) {
            LOG.info("Finished job %s", job.getSignature());
            handleJobComplete(runner, running);
          }
        }
      }});
  }

  private void handleJobComplete(JobRunner runner, RunningAnalysis running) {
    synchronized (mutex) {
      // The runner must leave runningJobByRunner before it is queued again, because getNextRunner
      // treats any runner found there as busy.
      runningJobByRunner.remove(runner);
      runningJobsById.remove(running.job.getId());
      runners.add(runner);
      running.finished();
      startNextPendingAnalysis();
    }
    // The job is reloaded in a fresh context after the mutex block. Because its record was removed
    // above, addStatusToJob only changes it if its id has been started again in the meantime.
    try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      ComputerAnalysisJob job = ctxt.db.computerAnalysis.findWithJoins(running.job.getId());
      if (running.cancelling || running.abandoned) {
        job.setAnalysisResult(null);
      } else {
        addStatusToJob(job);
        listeners.fireComputerAnalysisJobUpdated(job);
      }
    }
  }

  /**
   * Overlays live running status and progress on a job loaded from the database; a job that is not
   * running is left unchanged.
   */
  public void addStatusToJob(ComputerAnalysisJob job) {
    synchronized(mutex) {
      RunningAnalysis runningAnalysis = runningJobsById.get(job.getId());
      if (runningAnalysis != null) {
        job.setRunning(true);
        job.updateProgress(runningAnalysis.getStatusMessage(), runningAnalysis.progress.getPercentComplete());
      }
    }
  }

  /**
   * Each job takes the mutex separately, so the statuses may come from different moments.
   */
  public void addStatusToJobs(Collection<ComputerAnalysisJob> jobs) {
    for(ComputerAnalysisJob job: jobs) {
      addStatusToJob(job);
    }
  }

  /**
   * A change to a job that is not running may make it pending, so scheduling is retried; changes
   * to running jobs start nothing.
   */
  public void jobAddedOrUpdated(ComputerAnalysisJob job) {
    synchronized(mutex) {
      if (!isRunningJob(job)) {
        startNextPendingAnalysis();
      }
    }
  }

  /**
   * Tells us we are shutting down.
   * Each Analysis runner gets the shutdown signal.
   * No further analysis is scheduled.
   */
  public void shutdown() {
    synchronized(mutex) {
      shutdown = true;
      // Only runners with a job in progress receive the shutdown call; idle runners in the queue
      // are not signalled.
      for (JobRunner runner : runningJobByRunner.keySet()) {
        runner.shutdown();
      }
    }
  }

  public boolean isRunningJob(ComputerAnalysisJob job) {
    synchronized(mutex) {
      return runningJobsById.containsKey(job.getId());
    }
  }
}
