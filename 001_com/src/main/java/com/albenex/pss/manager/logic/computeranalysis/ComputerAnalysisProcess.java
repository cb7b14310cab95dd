/*
 * Drives a single job through three steps: upload, transcode and analysis, each done by the AWS
 * service manager. The job's state decides which steps run, so a job that was requeued or
 * restarted picks up where it stopped. Any step can report a configuration change, which skips the
 * remaining steps and requeues the job. Errors are recorded as a ComputerAnalysisFailWarning
 * instead of being thrown. Unless the job was requeued or the service is shutting down, the
 * process then deletes remote resources and saves the final state through ComputerAnalysisLogic.
 * interrupt is called from another thread, and the flags it sets steer the finally block.
 */
package com.albenex.pss.manager.logic.computeranalysis;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSAnalysisServiceManager;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.ComputerAnalysisFailWarning;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.Date;

public class ComputerAnalysisProcess {
  private static final Log LOG = Log.makeLog();

  private final Logic logic;
  private final UiBundle.Accessor ui;

  private final JobRunProgressListener listener;
  private final ComputerAnalysisJob job;
  private final AWSAnalysisServiceManager redactionServiceManager;
  private boolean cancelled;
  private boolean shutdown;
  private ComputerAnalysisFailWarning failure;

  public ComputerAnalysisProcess(Logic logic, ComputerAnalysisJob job, JobRunProgressListener listener) {
    this.logic = logic;
    this.ui = logic.getServerBundle();

    this.listener = listener;
    this.job = job;

    this.redactionServiceManager = logic.computerAnalysisLogic().getAnalysisServiceManager();
  }

  /**
   * A cancel stamps the deletion time and stores CANCELLED at once. A shutdown leaves the stored
   * job as it is.
   */
  public void interrupt(boolean shutdown) {
    if (!shutdown) {
      LOG.info("Cancelling analysis " + this.job.getSignature());

      this.job.setJobDeletionTimeStamp(new Date());
      updateJobState(ComputerAnalysisJob.AnalysisState.CANCELLED);
    }

    this.cancelled = !shutdown;
    this.shutdown = shutdown;
  }

  void processJob() throws Throwable {
    boolean configChanged = false;
    String activity = this.ui.getString(UiBundle.Key.CompAnalysisActivityInitialisation);

    try {
      // A failed init is caught below and reported against the initialisation activity.
      if (!redactionServiceManager.init()) {
        throw new IllegalArgumentException("Manager not started");
      }

      // 1. upload the videos
      if (job.getState() == ComputerAnalysisJob.AnalysisState.QUEUED || job.getState() == ComputerAnalysisJob.AnalysisState.UPLOADING) {
        activity = this.ui.getString(UiBundle.Key.CompAnalysisActivityUpload);
        // Uploads are reset so the upload starts over, even if the job was in UPLOADING.
        job.resetUploads();
        configChanged = redactionServiceManager.uploadVideos(this);
      }

      // 2. transcoding step
      if (!configChanged && !hasFailed()
          && (job.getState() == ComputerAnalysisJob.AnalysisState.UPLOADED || job.getState() == ComputerAnalysisJob.AnalysisState.TRANSCODING)) {
        activity = this.ui.getString(UiBundle.Key.CompAnalysisActivityTranscode);
        if (job.getRequiresTranscoding()) {
          configChanged = redactionServiceManager.transcodeVideo(this);
        } else {
          // With no transcoding needed, the job moves straight to READY so the analysis step runs
          // in the same pass.
          updateJobState(ComputerAnalysisJob.AnalysisState.READY);
        }
      }

      // 3. analyze the video
      if (!configChanged && !hasFailed()
          && (job.getState() == ComputerAnalysisJob.AnalysisState.READY || job.getState() == ComputerAnalysisJob.AnalysisState.ANALYSING)) {
        activity = this.ui.getString(UiBundle.Key.CompAnalysisActivityAnalysis);
        configChanged = redactionServiceManager.performAnalysis(this);
      }

      if (!configChanged && !hasFailed()) {
        if (!this.cancelled) {
          this.logic.log(AuditLog.computerAnalysisEvent(AuditEntry.EventType.COMPUTER_ANALYSIS_COMPLETE, AuditSession.SYSTEM, this.job, null, null));
        }

        job.setErrorMessage(null);
      }
    } catch (Throwable e) {
      // After the failure is recorded, the finally block still runs and decides the final state.
      setException(e, activity);
      return;
    } finally {
      // Clears the progress; the listener hears about it only if updateProgress reports a change.
      updateStatus(null, 0);

      // A requeued job returns before cleanup, so its remote resources are kept.
      if (configChanged) {
        // requeue without cleaning up
        updateJobState(ComputerAnalysisJob.AnalysisState.QUEUED);
        return;
      }

      if (shutdown) {
        // leave the job as it is on shutdown
        return;
      }

      // Either job has been cancelled or it has failed or it has completed.
      // Do some tidy up at this point
      redactionServiceManager.deleteResourcesForJob(job);

      if (isCancelled()) {
        this.job.setState(ComputerAnalysisJob.AnalysisState.CANCELLED);
        return;
      }

      // A recorded failure gives FAILED and otherwise SUCCEEDED; both get a completion time.
      this.job.setState(hasFailed() ? ComputerAnalysisJob.AnalysisState.FAILED : ComputerAnalysisJob.AnalysisState.SUCCEEDED);
      this.job.setJobCompletionTimeStamp(DateUtil.getNow());

      // if the job failed then audit and create warning
      if (this.job.getState() == ComputerAnalysisJob.AnalysisState.FAILED) {
        // audit
        this.logic.auditLogic().logAudit(
            AuditEntryBuilder.createWithSystemSession().withAffectedIncident(this.job.getIncident()),
            AuditTemplateType.COMPUTER_ANALYSIS_FAILED,
            this.job.getComputerAnalysisAuditDescription(),
            this.job.getErrorMessage()
            );

        // add warning
        if (failure != null) {
          // Clearing before adding replaces any matching warning left by an earlier run.
          this.logic.clearWarning(failure);
          this.logic.addWarning(failure);
        }
      }

      // Make a final update to job once it has completed
      this.logic.computerAnalysisLogic().updateAnalysisJob(this.job, null);
    }
  }

  public ComputerAnalysisJob getJob() {
    return job;
  }

  public void updateJobState(ComputerAnalysisJob.AnalysisState state) {
    job.setState(state);
    this.logic.computerAnalysisLogic().updateAnalysisJob(job, null);
  }

  public void setException(Throwable e, String activity) {
    // Errors after a cancel or shutdown are ignored, so exceptions caused by the interrupt do not
    // mark the job failed.
    if (shutdown || cancelled) return;

    LOG.error(e, "Error during " + activity);
    job.setErrorMessage(ExceptionUtil.getSanitisedMessage(e, null));

    fail(e, ui.formatString(UiBundle.Key.CompAnalysisError, activity));
  }

  public void fail(Throwable e, String description) {
    // Only the first failure is kept.
    if (this.failure == null) {
      String sig = job.getIncident() == null ? null : job.getIncident().getSignature();
      this.failure = new ComputerAnalysisFailWarning(sig, description, e);
    }
  }

  public void updateStatus(String message, int percentComplete) {
    if (this.job.updateProgress(message, percentComplete)) {
      listener.jobProgress(this.job.getProgress());
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public boolean hasFailed() {
    return failure != null;
  }
}
