/*
 * Coordinates analysis jobs. On the DB core node, start builds the AWS service manager, cleans up
 * finished jobs and creates a JobScheduler with one ComputerAnalysisJobRunner. New jobs are built
 * in memory as QUEUED, saved with an audit entry, then passed to the scheduler and listeners.
 * Updates, deletes and retries all go through doUpdateAnalysisJob, which locks the stored row and
 * copies the given job's fields onto it. Updates from a running process and deletions are
 * serialized on exportLock. The scheduler is only set by start on the core node; addAnalysisJob,
 * deleteAnalysisJob and retryAnalysisJob use it without a null check.
 */
package com.albenex.pss.manager.logic.computeranalysis;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSAnalysisServiceManager;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSServiceFactory;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJobFilter;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.monitor.ExportFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.hibernate.Hibernate;

/**
  * Logic for spawning, managing and importing results from Computer Analysis jobs, run using an external service
  */
public class ComputerAnalysisLogic extends BaseLogic {
  private static final Log LOG = Log.makeLog();

  private final Object exportLock = new Object();
  private JobScheduler scheduler;
  private AWSAnalysisServiceManager analysisServiceManager;

  public ComputerAnalysisLogic(Logic logic, PssServerListenerSet listeners) {
    super(logic, listeners);
  }

  public void start() {
    // only schedule computer analysis jobs on DB master node
    if (logic.gridLogic().isDbCore()) {
      // enable computer analysis if have settings
      ComputerAnalysisSettings analysisSettings = logic.getSettings().getComputerAnalysisSettings();
      // The licence flag is on only when settings exist and are enabled; null settings turn it
      // off.
      logic.licenceLogic().setComputerAnalysisEnabled(analysisSettings != null && analysisSettings.enabled);

      // The manager is built even when the settings are null or disabled.
      analysisServiceManager = new AWSAnalysisServiceManager(logic, analysisSettings, new AWSServiceFactory());

      // This runs before the scheduler exists, so cleanup finishes before any job can run.
      analysisServiceManager.cleanupFinishedJobs();

      scheduler = new JobScheduler(logic, listeners);
      // addJobRunner ignores runners while the scheduler is null, so this must come after the
      // scheduler is created.
      addJobRunner(new ComputerAnalysisJobRunner(logic));
    }
  }

  /**
   * The scheduler is stopped before the service manager that the job processes call.
   */
  public void shutdown() {
    if (scheduler != null) {
      LOG.info("quit: stopping analysis threads");
      scheduler.shutdown();
      LOG.info("quit: stopped analysis threads");
    }
    if (analysisServiceManager != null) {
      LOG.info("quit: stopping analysis service manager");
      analysisServiceManager.shutdown();
      LOG.info("quit: stopped analysis service manager");
    }
  }

  public ComputerAnalysisSettings getCompAnalysisSettings() {
    return getCompAnalysisSettings(logic.getSettings().get());
  }

  /**
   * Never returns null. Missing settings become a new default object, and a null name is filled
   * from the server bundle.
   */
  public ComputerAnalysisSettings getCompAnalysisSettings(Settings s) {
    ComputerAnalysisSettings compAnalysisSettings = s.getComputerAnalysisSettings();
    if (compAnalysisSettings == null) {
      compAnalysisSettings = new ComputerAnalysisSettings();
    }

    if (compAnalysisSettings.name == null) {
      UiBundle.Accessor ui = logic.getServerBundle();
      String defaultName = ui.getString(UiBundle.Key.CompAnalysisDefaultRekognitionName);
      String defaultDescription = ui.getString(UiBundle.Key.CompAnalysisDefaultRekognitionDescription);

      // set name and description to default if null,
      // so that older settings don't have null values
      compAnalysisSettings.name = defaultName;
      // The description is replaced whenever the name is null, even if the description itself was
      // set.
      compAnalysisSettings.description = defaultDescription;
    }

    return compAnalysisSettings;
  }

  /**
   * Only builds the job. Nothing is saved until addAnalysisJob.
   */
  public ComputerAnalysisJob createAnalysisJob(Device device, List<VideoFile> videos, Date startTimeStamp, Date endTimeStamp, ComputerAnalysisJob.AnalysisType analysisType, PssUserOrGroup authenticatedUser, Incident incident) {
    ComputerAnalysisJob job = new ComputerAnalysisJob(startTimeStamp, endTimeStamp, device, videos, analysisType, authenticatedUser, incident);
    job.setSignature(UUID.randomUUID());
    job.setState(ComputerAnalysisJob.AnalysisState.QUEUED);
    job.setRequiresTranscoding(requiresTranscoding(job));
    return job;
  }

  /**
   * Requires transcoding if more than one file is used in analysis job, if the video codec is
   * of the wrong type or if the timestamps do not match the requested timestamps
   */
  public  boolean requiresTranscoding(ComputerAnalysisJob job) {
    // The job must have at least one video file. Two files return true. One H264 file whose start
    // and end match the job returns false. The same file with a different start returns true.
    if (job.getVideoFiles().size() > 1) {
      return true;
    }
    VideoFile video = job.getVideoFiles().get(0);

    if (video.getVideoCodec() != Codec.H264_ID) {
      return true;
    }

    if (!DateUtil.areEqual(job.getStartTimeStamp(), video.getStartTimeStamp())
        || !DateUtil.areEqual(job.getEndTimeStamp(), video.getEndTimeStamp())) {
      return true;
    }
    return false;
 }


  /**
   * The job is saved and audited first, then registered with the scheduler, then announced to
   * listeners.
   */
  public ComputerAnalysisJob addAnalysisJob(ComputerAnalysisJob job, AuditSession auditSession) {
    addAnalysisJobToDbAndAudit(job, auditSession, null);
    scheduler.jobAddedOrUpdated(job);
    scheduler.addStatusToJob(job);

    listeners.fireComputerAnalysisJobAdded(job);

    return job;
  }

  private void addAnalysisJobToDbAndAudit(ComputerAnalysisJob job, AuditSession auditSession, String message) {
    // The context is closed by try-with-resources, and commit is reached only if the save and the
    // audit log both succeed.
    try (PssHibernateThreadContext ctxt = getContext()) {
      ctxt.db.computerAnalysis.save(job);

      AuditEntry event = AuditLog.computerAnalysisEvent(AuditEntry.EventType.COMPUTER_ANALYSIS_CREATE, auditSession, job, message, null);
      log(event);

      ctxt.commit();
    }
  }


  public void addJobRunner(JobRunner runner) {
    if (scheduler != null) {
      scheduler.addRunner(runner);
    }
  }

  public AWSAnalysisServiceManager getAnalysisServiceManager() {
    return analysisServiceManager;
  }

  /**
   * Used by the compAnalysis thread to update the status of the job.
   *
   * @param job the comp analysis job.
   * @param auditSession the current audit session that owns the job (null for scheduler thread).
   * @return the updated analysis job
   */
  public ComputerAnalysisJob updateAnalysisJob(ComputerAnalysisJob job, AuditSession auditSession) {
    ComputerAnalysisJob updatedJob;
    // Holding exportLock keeps this write from interleaving with a deletion. Scheduler and
    // listener work runs after the lock is released.
    synchronized (exportLock) {
      updatedJob = doUpdateAnalysisJob(job, auditSession, false, null);
    }

    analysisJobModified(updatedJob);
    return updatedJob;
  }

  public void analysisJobModified(ComputerAnalysisJob updatedJob) {
    // On other nodes only the database row changes; no scheduler update or event happens.
    if (logic.gridLogic().isDbCore()) {
      scheduler.jobAddedOrUpdated(updatedJob);
      scheduler.addStatusToJob(updatedJob);

      listeners.fireComputerAnalysisJobUpdated(updatedJob);
    }
  }

  private ComputerAnalysisJob doUpdateAnalysisJob(ComputerAnalysisJob job, AuditSession auditSession, boolean delete, String updateAction) {
    try (PssHibernateThreadContext ctxt = getContext()) {
      // The stored row is loaded with a lock, and the incoming job's fields are copied onto it, so
      // the returned object is the stored one.
      ComputerAnalysisJob updatedJob = ctxt.db.computerAnalysis.getLocked(job);

      // A stored deletion wins over an incoming job that is not deleted. For example, a process
      // finishing after a user deleted the job does not bring it back.
      if (updatedJob.isDeleted() && !job.isDeleted()) {
        // the stored job has been deleted meanwhile, so leave it as it is
        ctxt.commit();
        return updatedJob;
      }

      updatedJob.setState(job.getState());
      updatedJob.setJobCompletionTimeStamp(job.getJobCompletionTimeStamp());
      updatedJob.setErrorMessage(job.getErrorMessage());

      // copy files that may have changed from transcoding
      // manage collection using clear and addall to avoid issues removing file
      if (Hibernate.isInitialized(job.getVideoFiles())) {
        updatedJob.getVideoFiles().clear();
        if (job.getVideoFiles() != null) {
          updatedJob.getVideoFiles().addAll(job.getVideoFiles());
        }
      }
      updatedJob.setRequiresTranscoding(job.getRequiresTranscoding());

      updatedJob.setType(job.getType());

      updatedJob.setAnalysisResult(job.getAnalysisResult());

      // On delete, a SUCCEEDED job becomes DELETED and any other state becomes CANCELLED. The
      // result is dropped either way. A job that is already deleted is left as it is.
      if (delete) {
        if (!updatedJob.isDeleted()) {
          // kill the analysis if running or is deleted if successful result
          updatedJob.setState(updatedJob.getState() == ComputerAnalysisJob.AnalysisState.SUCCEEDED ? ComputerAnalysisJob.AnalysisState.DELETED : ComputerAnalysisJob.AnalysisState.CANCELLED);
          updatedJob.setJobDeletionTimeStamp(new java.util.Date());
          updatedJob.setAnalysisResult(null);
          log(AuditLog.computerAnalysisEvent(AuditEntry.EventType.COMPUTER_ANALYSIS_DELETE, auditSession, job, null, null));
        }
      } else {
        // An audit entry is written only when a session is given. A null action uses the update
        // template, "Retry" uses the retry template, and anything else uses the unknown template.
        updatedJob.setJobDeletionTimeStamp(job.getJobDeletionTimeStamp());

        if (auditSession != null) {
          AuditEntryBuilder builder = AuditEntryBuilder.create(auditSession).withAffectedIncident(job.getIncident());
          if (updateAction == null) {
            logic.auditLogic().logAudit(builder, AuditTemplateType.COMPUTER_ANALYSIS_UPDATE, job.getComputerAnalysisAuditDescription());
          } else if (StringUtil.areEqual(updateAction, "Retry")) {
            logic.auditLogic().logAudit(builder, AuditTemplateType.COMPUTER_ANALYSIS_UPDATE_RETRY, job.getComputerAnalysisAuditDescription());
          } else {
            logic.auditLogic().logAudit(builder, AuditTemplateType.COMPUTER_ANALYSIS_UPDATE_UNKNOWN, job.getComputerAnalysisAuditDescription());
          }
        }
      }

      ctxt.commit();

      return updatedJob;
    }
  }

  public void deleteAnalysisJob(ComputerAnalysisJob job, AuditSession auditSession) {
    // The deletion runs as a callback handed to the scheduler's cancelJob; when it runs is up to
    // the scheduler.
    scheduler.cancelJob(job, () -> {

      ComputerAnalysisJob updatedJob;

      try (PssHibernateThreadContext ctxt = getContext()) {
        synchronized (exportLock) {
          // The job is reloaded inside the lock. A job that is missing or already deleted is not
          // updated, and listeners get whatever this reload returned.
          updatedJob = ctxt.db.computerAnalysis.get(job);
          if (updatedJob != null && !updatedJob.isDeleted()) {
            updatedJob = doUpdateAnalysisJob(updatedJob, auditSession, true, null);
          }

          ctxt.commit();
        }
      }

      listeners.fireComputerAnalysisJobDeleted(updatedJob);
    });
  }


  public void retryAnalysisJob(ComputerAnalysisJob job, AuditSession auditSession) {
    // Jobs in SUCCEEDED, QUEUED or DELETED are left unchanged; jobs in any other state are reset.
    if (job.getState() == ComputerAnalysisJob.AnalysisState.SUCCEEDED
        || job.getState() == ComputerAnalysisJob.AnalysisState.QUEUED
        || job.getState() == ComputerAnalysisJob.AnalysisState.DELETED) {
      // job isn't currently retriable
      return;
    }

    // clear any failure warnings for this job
    logic.clearWarning(ExportFailWarning.template(job.getId()));

    // QUEUED makes ComputerAnalysisProcess start again from the upload step.
    job.setState(ComputerAnalysisJob.AnalysisState.QUEUED);
    job.setJobDeletionTimeStamp(null);
    job.setJobCompletionTimeStamp(null);
    job.setErrorMessage(null);
    job.setUploadFiles(new ArrayList<>());
    // The "Retry" action selects the retry audit template.
    job =  doUpdateAnalysisJob(job, auditSession, false, "Retry");
    scheduler.jobAddedOrUpdated(job);
    scheduler.addStatusToJob(job);

    listeners.fireComputerAnalysisJobUpdated(job);
  }

  /**
   * Uses a read-only context. Live status is added only on the node that has a scheduler.
   */
  public List<ComputerAnalysisJob> findJobs(ComputerAnalysisJobFilter filter) {
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      List<ComputerAnalysisJob> jobs = ctxt.db.computerAnalysis.find(filter);

      if (scheduler != null) {
        scheduler.addStatusToJobs(jobs);
      }
      return jobs;
    }
  }

  /**
   * Reads the raw settings rather than getCompAnalysisSettings. PERSON_TRACKING gets the
   * configured name or the localized default; every other type gets its constant name.
   */
  public HashMap<ComputerAnalysisJob.AnalysisType, String> getTypeNamesForAnalysisTypes() {
    ComputerAnalysisSettings compAnalysisSettings = logic.getSettings().get().getComputerAnalysisSettings();

    HashMap<ComputerAnalysisJob.AnalysisType, String> typeNames = new HashMap<>();

    UiBundle.Accessor ui = logic.getServerBundle();
    for (ComputerAnalysisJob.AnalysisType type : ComputerAnalysisJob.AnalysisType.values()) {
      switch(type) {
      case PERSON_TRACKING: {
        typeNames.put(type,
            compAnalysisSettings != null && compAnalysisSettings.name != null ?
                compAnalysisSettings.name :
                ui.getString(UiBundle.Key.CompAnalysisDefaultRekognitionName));
        break;
      }
      default: {
        typeNames.put(type, type.name());
        break;
      }
      }
    }
    return typeNames;
  }

  /**
   * Builds the whole map on each call.
   */
  public String getTypeNameForAnalysisType(ComputerAnalysisJob.AnalysisType analysisType) {
    return getTypeNamesForAnalysisTypes().get(analysisType);
  }
}
