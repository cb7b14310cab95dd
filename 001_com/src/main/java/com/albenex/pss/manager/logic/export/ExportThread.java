/*
 * Runs a single export job from start to finish: it loads the incident or video data the job
 * needs, checks that the source files exist, builds the export tasks and runs them into a temp
 * directory and an output directory, then records the final job state. Progress flows from the
 * tasks through the inner helper's progress monitor into updateStatus, which throttles updates to
 * the listener and, for upload profiles, to the Vault. The cancelled, shutdown, failure and
 * remoteFileError fields are shared by the job thread and interrupt(), and every later step checks
 * them. processJob is the entry point: it calls createTempDir, then createExportedFiles (which
 * calls setupData and setupLogging before any task runs), then cleanupProcessedJob, then
 * cleanupTempDir. Simulated runs swap in a helper that writes to an in-memory log instead of the
 * output directory.
 */
package com.albenex.pss.manager.logic.export;

import static com.albenex.pss.manager.audit.AuditTemplateType.EXPORT_AWAITING_CONFIRMATION;
import static com.albenex.pss.manager.audit.AuditTemplateType.EXPORT_COMPLETE;
import static com.albenex.pss.manager.audit.AuditTemplateType.EXPORT_FAILED;
import static com.albenex.pss.manager.util.ExceptionUtil.getSanitisedMessage;
import static com.albenex.pss.manager.util.ExceptionUtil.sanitiseAndPrintStackTrace;
import static com.albenex.pss.util.DateUtil.getNow;
import static com.albenex.pss.util.StringUtil.defaultIfEmpty;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.export.CreateExportClipTitlePageTask;
import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.export.ExportFileType;
import com.albenex.pss.manager.export.ExportProgressMonitor;
import com.albenex.pss.manager.export.ExportTaskCollection;
import com.albenex.pss.manager.export.ExportTaskFactory;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.export.ExportTaskHelperImpl;
import com.albenex.pss.manager.export.ExportTaskType;
import com.albenex.pss.manager.export.ExportTaskUploadHelper;
import com.albenex.pss.manager.export.ExportTimecodeTrackElementsOverride;
import com.albenex.pss.manager.export.IncidentFieldSet;
import com.albenex.pss.manager.export.InterruptibleTask;
import com.albenex.pss.manager.export.TaskMetrics;
import com.albenex.pss.manager.export.VideoSegmentProducerTask;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.RemoteVideoException;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJob.CustomFieldEntry;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.monitor.ExportErrorWarning;
import com.albenex.pss.manager.model.monitor.ExportFailWarning;
import com.albenex.pss.manager.model.monitor.ExportFileNotFoundWarning;
import com.albenex.pss.manager.model.monitor.ExportFileSpaceBrokenWarning;
import com.albenex.pss.manager.model.monitor.ExportFilesystemFullWarning;
import com.albenex.pss.manager.model.monitor.Warning.WarningCode;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteExport.VdsSiteExportState;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.Hibernate;

public class ExportThread
{
    /** Minimum interval between non-forced progress reports to listening clients */
    private static final long MIN_MINOR_PROGRESS_UPDATE_INTERVAL_MS = 500;

    /**
     * Placeholder names that go inside braces in file-name templates;
     * calculateExportDownloadFileName replaces them before it looks up any custom-field
     * placeholders.
     */
    private static final String FIELD_EXPORT_SIGNATURE = "export-signature";
    private static final String FIELD_EXTENSION = "extension";

    /**
     * Both defaults expand to "export-{export-signature}.{extension}"; for example, signature S1
     * and download extension mp4 give "export-S1.mp4".
     */
    public static final String DEFAULT_FILE_TEMPLATE = String.format("export-{%s}.{%s}", FIELD_EXPORT_SIGNATURE, FIELD_EXTENSION);
    public static final String DEFAULT_BUNDLE_TEMPLATE = String.format("export-{%s}.{%s}", FIELD_EXPORT_SIGNATURE, FIELD_EXTENSION);
    /**
     * Text of the Error thrown by configureOffsiteService when a CRYPTSHARE or JUSTIZBOX job's
     * owner has an empty email.
     */
    public static final String EMAIL_ADDRESS_FOR_EXPORT_REQUIRED = "Export job owner must have an email address configured to use this export type";

    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final ExportJobRunProgressListener listener;
    private final ExportJob job;
    /**
     * After interrupt() runs, cancelled and shutdown are never both true: a cancel marks the job
     * CANCELLED, while a shutdown leaves the job state, output directory and temp directory as
     * they are.
     */
    private boolean cancelled;
    private boolean shutdown;
    /**
     * Named after the job signature under the logic's temp export dir; it is set only by
     * createTempDir and stays null until then.
     */
    private File exportTempDir;
    private ExclusiveFileStoreDir exportOutputDir;
    /**
     * True only when the directory came from a filespace space reservation; this decides whether
     * cleanup finalizes the reserved space or just removes the external directory.
     */
    private boolean ownExportOutputDir;
    /**
     * Set from isTemplated in determineExportDir; when true, cleanup never removes the output
     * directory because it is the profile directory itself.
     */
    private boolean keepOutputDir;
    /**
     * Added to after tasks run, and passed to finalizeExportJobSpace during cleanup;
     * removeExportDir resets it to zero.
     */
    private long exportOutputDirBytesWritten;
    /**
     * setException sets this only when it is still null, so the first error survives; setFailure
     * overwrites it unconditionally.
     */
    private ExportFailWarning failure;
    /**
     * Set when a remote (subfetch) video was needed on a central manager; it counts as a failure
     * in hasFailed, but it is reported only when failure is null.
     */
    private boolean remoteFileError;
    /**
     * Last percent, message and time passed to the listener; updateStatus uses them to drop
     * duplicates and throttle minor updates.
     */
    private int lastReportedPercent;
    private String lastReportedMessage;
    private long lastProgressReportTime;

    /**
     * Cleared by suppressVaultStatusNotifications after a failure report, so no progress update
     * follows a failure.
     */
    private boolean reportProgressToVault;
    /**
     * At most one outstanding Vault progress request; updateStatus also reads its response to find
     * out whether the Vault cancelled the job.
     */
    private VdsWebClient.FutureVdsResponse lastVaultProgressUpdate;
    /**
     * Starts at -1 so that the first percentage, including 0, differs and is sent.
     */
    private int lastPercentageReportedToVault = -1;
    private Incident incident;
    /**
     * For incident profiles this holds every video of the eldest parent incident; for file
     * profiles it holds the single job video; otherwise it stays empty.
     */
    private List<VideoFile> allVideos = new ArrayList<>();
    /**
     * Filled by setupOriginalFileData only for videos that have an original-file row, so
     * getOriginalFile returns null for the rest.
     */
    private final Map<VideoFile, OriginalFile> originals = new HashMap<>();
    /**
     * Tasks registered by the helper while running; interrupt() calls interrupt on each so that
     * long operations stop.
     */
    private final List<InterruptibleTask> interruptibleTasks = new ArrayList<>();
    /**
     * Replaced by each new ExportTaskSimulatedRunHelper, so getSimulationLog returns the log of
     * the most recent simulated run.
     */
    private ExportSimulatedRun simulationLog = new ExportSimulatedRun();
    private final ExportJobMetrics exportMetrics;

    public ExportThread(Logic logic, ExportJob job, ExportJobRunProgressListener listener)
    {
        this.logic = logic;
        this.listener = listener;
        this.job = job;
        // Metrics are tagged with this grid node's name; processJob and cleanupProcessedJob fill
        // the timings and the result.
        exportMetrics = new ExportJobMetrics(logic.gridLogic().getNodeName());
    }

    /**
     * A cancel (shutdown false) stamps the deletion time and marks the job CANCELLED straight
     * away; a shutdown only logs and leaves the job state as it is.
     */
    public void interrupt(boolean shutdown) {
        if (!shutdown) {
            job.setJobDeletionTimeStamp(new Date());
            job.setState(ExportJobState.CANCELLED);
            LOG.info("Cancelling export " + job);
        } else {
            LOG.info("Interrupting export " + job);
        }

        // Registered tasks are interrupted before the flags change, then each later yield() call
        // throws on the new flag.
        interruptibleTasks.forEach(InterruptibleTask::interrupt);

        // Cancel and shutdown are exclusive, so a later call overrides an earlier one.
        cancelled = !shutdown;
        this.shutdown = shutdown;
    }

    void setupLogging()
    {
        // Vault reporting is turned on only for profile types that need an upload; it also clears
        // the previous status message and marks the job running.
        reportProgressToVault = job.getProfileType().getRequiresUpload();
        job.setLastStatusMessage(null);
        job.setRunning(true);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Covers both local failures (a warning object) and the remote-fetch flag; the helper's
     * yield() aborts tasks once this is true.
     */
    public boolean hasFailed() {
        return failure != null || remoteFileError;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public void log(String message)
    {
        LOG.info(message);
    }

    public void log(String format, Object... params)
    {
        log(String.format(format, params));
    }

    public void error(String message)
    {
        LOG.error(message);
    }

    public void error(String format, Object... params)
    {
        error(String.format(format, params));
    }

    public void setFailure(ExportFailWarning failure) {
        this.failure = failure;
    }

    public void remoteFileError() {
        remoteFileError = true;
    }

    /**
     * Used when the upload side reports a cancellation: it stamps the deletion time unless a local
     * cancel already stamped it, and it does not set the cancelled flag.
     */
    public void setLearnedCancelled()
    {
        if (!cancelled)
            job.setJobDeletionTimeStamp(new Date());
    }

    public void setException(Throwable e, String activity)
    {
        // Errors that arrive after a cancel or shutdown are usually side effects of the
        // interruption, so they are neither recorded nor turned into a failure.
        if (shutdown || cancelled)
            return;
        LOG.error(e, "Error during " + activity);
        LOG.info(ExceptionUtil.getSanitisedMessage(e, null));
        job.setErrorMessage(ExceptionUtil.getSanitisedMessage(e, null));
        job.setErrorStack(ExceptionUtils.getStackTrace(e));
        // The first failure wins, so a later exception does not replace a more specific warning
        // set earlier.
        if (failure == null)
            failure = new ExportErrorWarning(job.getId(), e);
    }

    public void closeExportLogAndReportFailureIfAny()
    {
        // A recorded failure takes precedence; remoteFileError is reported only when no failure
        // warning exists.
        if (failure != null) {
            // Record the warning for warning-producing export types:
            if (job.getProfileType().isWarningProducingType())
                logic.addWarning(failure);
            // A failure with no error clears the job's error message; MessageFormatArgs are
            // localized through the server bundle, and any other error uses toString.
            if (failure.getError() == null)
                job.setErrorMessage(null);
            else
                job.setErrorMessage((failure.getError() instanceof MessageFormatArgs) ? logic.getServerBundle().formatString((MessageFormatArgs) failure.getError()) : failure.getError().toString());
            // Let the Vault know the job failed, if it is being reported to:
            reportFailureToVaultIfRequired(failure.getFailure(), logic.getServerBundle().formatString(failure.getTitle()));
        } else if (remoteFileError) {
            // For remote fetch errors, the message includes the Vault site-export status text, but
            // only when a valid footage upload exists for the job video and it is in state FAILED.
            String err;
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                // A short-lived read-only context is opened just for this lookup and closed before
                // the failure is reported.
                VdsSiteExport siteExport = ctxt.db.vdsSiteExports.findValidFootageUpload(job.getVideoFile());
                if (siteExport != null && siteExport.getState() == VdsSiteExportState.FAILED)
                    err = "Subfetch failed: "+ siteExport.getStatusMessage();
                else
                    err = "Subfetch failed";
            }
            job.setErrorMessage(err);
            reportFailureToVaultIfRequired(ExportFailReason.VIDEO_FETCH_FAILED, err);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public void setExportOutputDirectory(ExclusiveFileStoreDir outputDir, boolean ownExportOutputDir, boolean keepOutputDir)
    {
        this.exportOutputDir = outputDir;
        this.ownExportOutputDir = ownExportOutputDir;
        this.keepOutputDir = keepOutputDir;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public File getTempDir()
    {
        return exportTempDir;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public void updateStatus(int percent, String message, boolean force)
    {
        // Before reporting, this picks up a finished Vault progress response; if the Vault says
        // the job was cancelled, the job cancels itself (unless it is shutting down), and the
        // response is then discarded so it is checked only once.
        if (!cancelled && lastVaultProgressUpdate != null && lastVaultProgressUpdate.isDone()) {
            if (lastVaultProgressUpdate.get().isCancelled()) {
                log("Vault progress response indicates job has been cancelled: "+
                    lastVaultProgressUpdate.get());
                if (!shutdown)
                    interrupt(false);
            }
            lastVaultProgressUpdate = null;
        }
        // An identical percent and message are dropped even when force is set, so the forced reset
        // in cleanupProcessedJob is a no-op if nothing was ever reported.
        if (lastReportedPercent == percent && StringUtil.areEqual(lastReportedMessage, message))
            return;
        long now = DateUtil.currentTimeMillis();
        // Non-forced updates inside the 500 ms window are dropped: with the last report at 1000
        // ms, a call at 1300 ms is skipped and one at 1500 ms goes through; if the clock moved
        // backwards (now < last), the update is sent.
        if (!force && now >= lastProgressReportTime && now < lastProgressReportTime + MIN_MINOR_PROGRESS_UPDATE_INTERVAL_MS)
            return;
        lastReportedPercent = percent;
        lastReportedMessage = message;
        lastProgressReportTime = now;
        job.setLastStatusMessage(message);
        job.setProgress(lastReportedPercent);
        listener.jobProgress(message, lastReportedPercent);
        reportStatusToVaultIfRequired(percent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    void reportStatusToVaultIfRequired(int percent)
    {
        // Progress is sent to the Vault only while reporting is enabled and the job is neither
        // shutting down nor cancelled.
        if (!reportProgressToVault || shutdown || cancelled)
            return;
        // While a request is still in flight, intermediate percentages are dropped rather than
        // queued, so the Vault may skip values.
        if (lastVaultProgressUpdate != null && !lastVaultProgressUpdate.isDone())
            return;
        // We'll only report when we have a new percentage value to report:
        if (percent == lastPercentageReportedToVault)
            return;
        VdsClient client = logic.getVdsClient();
        // The percentage is recorded before sending, so a failed request is not retried for the
        // same value.
        lastPercentageReportedToVault = percent;
        lastVaultProgressUpdate = client.exportJobProgress(job, percent);
    }

    void reportFailureToVaultIfRequired(ExportFailReason failure, String message)
    {
        // Only the job thread reports failures, and only for upload profiles that are not
        // interrupted.
        if (!reportProgressToVault || shutdown || cancelled)
            return;
        // Wait for any pending progress update before reporting the failure
        flushVaultStatusNotifications(false);
        VdsClient client = logic.getVdsClient();
        // A synchronous call whose response is checked below; a transient delivery error forces a
        // full Vault resync instead of a retry here.
        VdsResponse response = client.exportJobFailed(job, failure, message);
        // We don't need to report any further updates
        suppressVaultStatusNotifications();
        // Force a resync if the failure could not be delivered due to a transient error
        if (!response.isOk() && response.isTransientError()) {
            client.forceVaultResync(false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public void suppressVaultStatusNotifications()
    {
        // Used after a failure report and by the upload helper; once cleared, both progress and
        // failure reporting to the Vault stop.
        reportProgressToVault = false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public void flushVaultStatusNotifications(boolean interruptable)
    {
        // Waits for the outstanding progress request so that a following Vault call cannot
        // overtake it; it does nothing once the job is cancelled or shutting down.
        if (shutdown || cancelled)
            return;
        if (lastVaultProgressUpdate != null) {
            try {
                // The interruptable wait is used from task code; if it is interrupted, the pending
                // update is kept and checked again later.
                if (interruptable)
                    lastVaultProgressUpdate.getInterruptable();
                else
                    lastVaultProgressUpdate.get();
                lastVaultProgressUpdate = null;
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public void createTempDir() throws IOException
    {
        // The temp dir path depends only on the signature, so a rerun of the same job finds the
        // previous run's folder.
        exportTempDir = new File(logic.getTempExportDir(), job.getSignature());
        if (exportTempDir.exists()) {
            // An uploading job keeps its existing temp folder:
            if (job.getState() == ExportJobState.UPLOADING) {
                LOG.warn("The temp folder %s already exists - ready to upload", exportTempDir.getPath());
                return;
            }
            LOG.warn("The temp folder %s already exists - deleting it", exportTempDir.getPath());
            // Forced deletion ignores the deleteExportTempDirs setting; if the folder survives,
            // the run aborts with an IOException.
            deleteTempDir(true);
            if (exportTempDir.exists())
                throw new IOException("Cannot delete temp dir " + exportTempDir.getPath());
        }
        // A job that was UPLOADING but lost its temp folder, or that was waiting for video,
        // restarts from QUEUED, and the reset is persisted at once.
        if (job.getState() == ExportJobState.UPLOADING || job.getState() == ExportJobState.AWAIT_VIDEO) {
            job.setState(ExportJobState.QUEUED);
            // Persist the reset state:
            logic.exportLogic().updateExportJob(job, null);
        }
        // Reached only when no folder exists, either from the start or after the deletion above.
        exportTempDir.mkdir();
    }

    public void cleanupTempDir()
    {
        // On shutdown the temp folder is kept; an UPLOADING job's existing folder is reused by
        // createTempDir on the next run.
        if (shutdown)
            return;
        if (exportTempDir != null && exportTempDir.exists()) {
            LOG.info("Deleting temporary directory '%s'", exportTempDir.getAbsolutePath());
            deleteTempDir(false);
        }
    }

    private void deleteTempDir(boolean force)
    {
        // Unforced deletion happens only when the init settings enable it; a failed delete is
        // logged but does not throw.
        if ((force || logic.getInitSettings().deleteExportTempDirs()) && !IoUtil.deleteDir(exportTempDir)) {
            LOG.error("Unable to delete temporary directory '%s'", exportTempDir.getAbsolutePath());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public boolean hasOwnedExportOutputDir()
    {
        // An owned directory is a filespace reservation; an external one is a local directory
        // under the profile's output directory.
        return exportOutputDir != null &&
               ownExportOutputDir;
    }

    public boolean hasExternalOutputDir()
    {
        return exportOutputDir != null &&
               !ownExportOutputDir;
    }

    public void removeExportDir()
    {
        // Nulling the field makes both hasOwned and hasExternal false afterwards, so later cleanup
        // steps skip the directory.
        exportOutputDir.deleteNow();
        exportOutputDir = null;
        //  So we don't log the deleted space as part of the finalise step:
        exportOutputDirBytesWritten = 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    void setupIncidentData() throws IOException
    {
        // Every lazy association the export needs is loaded inside this read-only context, because
        // the tasks run after it closes.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            if (job.getIncident() == null)
                throw new IOException("Export job " + job.getProfileType() + " does not have an incident - please create a new export job");
            incident = ctxt.db.incidents.get(job.getIncident());
            // Exports always start from the top-level incident, so a job on a child incident
            // exports the whole family tree.
            incident = findEldestParent(incident);

            // Load all the stuff we need to close the db before export runs:
            initializeIncidentFields(incident);
            // The true argument is also passed to getAllVideoFiles inside
            // initializeIncidentFields, so the videos loaded there and the videos kept here are
            // the same set.
            allVideos = incident.getAllVideoFiles(true);
            // Called only for its loading side effect; the returned list is discarded.
            incident.getClipsIncludingChildClips();  //  incl child clips
            setupOriginalFileData();

            initializeExportProfileFields();
        }

        // Runs after the context is closed, and filterIncidentVideoClips asserts this.
        filterIncidentVideoClips();
    }

    void setupIncidentDataFor_UnitTests(Incident incident)
    {
        // Bypasses the database loading and clip filtering in setupIncidentData.
        this.incident = incident;
    }

    void initializeExportProfileFields()
    {
        // Simulated exports keep the profile already on the job; otherwise the profile is reloaded
        // and its access list's role permissions are loaded for use after the context closes.
        if (!job.isSimulatedExport()) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                ExportProfile profile = ctxt.db.exportProfiles.get(job.getProfile());
                job.setProfile(profile);

                for (PssUserOrGroup ug : profile.getAccessControlList()) {
                    for (PssRole role : ug.getRoles()) {
                        Hibernate.initialize(role.getPermissions());
                    }
                }
            }
        }
    }

    // Restricts the incident's clips to the selected ones and, when the profile tracks clip
    // export status, excludes clips that have already been exported.
    void filterIncidentVideoClips() {

        // Must run outside a Hibernate context, because filterClips changes the loaded incident in
        // memory only.
        assert !HibernateContext.isWithinHibernateContext();
        // This applied only to parent incidents
        if (incident.isChildIncident())
            return;

        // Outcomes: without tracking and no selection, nothing is filtered; without tracking, the
        // selected clips are kept; with tracking, clips whose status is YES are dropped, further
        // limited to the selection if there is one. For example, clips 1 (YES), 2 and 3 with
        // selection [1,2] keep 1 and 2 without tracking, and only 2 with tracking.
        List<IncidentVideoClip> clipsToKeep = null;

        if (!job.getProfile().isIncidentClipExportTracking()) {
            if (job.getSelectedClipIds() == null || job.getSelectedClipIds().length == 0)
                return;
            // Keep all selected clips
            Set<Long> selectedIds = Arrays.stream(job.getSelectedClipIds())
                    .collect(Collectors.toSet());
            clipsToKeep = incident.getClips()
                    .stream()
                    .filter(c -> selectedIds.contains(c.getId()))
                    .toList();
        }
        else {
            if (job.getSelectedClipIds() == null || job.getSelectedClipIds().length == 0) {
                // Keep all previously unexported clips
                clipsToKeep = incident.getClips()
                        .stream()
                        .filter(c -> c.getExportStatus() != TrackedExportStatus.YES)
                        .toList();
            }
            else {
                // Keep all selected previously unexported clips
                Set<Long> selectedIds = Arrays.stream(job.getSelectedClipIds())
                        .collect(Collectors.toSet());
                clipsToKeep = incident.getClips()
                        .stream()
                        .filter(c -> c.getExportStatus() != TrackedExportStatus.YES && selectedIds.contains(c.getId()))
                        .toList();
            }
        }
        // An empty result, such as every clip already exported, is still passed on, so the
        // incident is left with no clips.
        incident.filterClips(clipsToKeep);
    }

    private Incident findEldestParent(Incident incident) {
        // Recursion follows parent links to the root incident; a cycle in the parent links would
        // recurse without end.
        if (incident.getParentIncident() != null)
            return findEldestParent(incident.getParentIncident());
        else
            return incident;
    }

    private void initializeIncidentFields(Incident incident)
    {
        // The same loading is applied to each child incident through the recursive call below, so
        // child videos, clips and custom fields are usable after the context closes.
        for (VideoFile vf : incident.getAllVideoFiles(true)) {
            Hibernate.initialize(vf.getOperator());
            Hibernate.initialize(vf.getDevice());
            for (Entry<CustomField, Variant> x : vf.getProperties().entrySet()) {
                Hibernate.initialize(x.getKey().getConditions());
            }
            Hibernate.initialize(vf.getShares());
            Hibernate.initialize(vf.getFiles());
            // Called only so that the lazy data behind the deleted/local status is loaded now.
            vf.isLocal();  // we test the deleted/local statuses for all videos
        }
        for (IncidentVideoClip clip : incident.getClips()) {
            Hibernate.initialize(clip.getDevice());
        }

        for (Entry<CustomField, Variant> x : incident.getProperties().entrySet()) {
            Hibernate.initialize(x.getKey().getConditions());
        }
        Hibernate.initialize(incident.getOwner());
        Hibernate.initialize(incident.getBasestation());

        // Load the child incidents too, their data is needed for the export metadata
        for (Incident child : incident.getChildIncidents()) {
            initializeIncidentFields(child);
        }

        Hibernate.initialize(incident.getAttachments());
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    void setupVideoData() throws IOException
    {
        // Loads the single video for file-type profiles, including each asset file's digests,
        // which incident exports do not load.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            if (job.getVideoFile() == null)
                throw new IOException("Export job " + job.getProfileType() + " does not have an video - please create a new export job");
            VideoFile vf = ctxt.db.videoFiles.get(job.getVideoFile());
            // Load all the stuff we need to close the db before export runs:
            Hibernate.initialize(vf.getOperator());
            Hibernate.initialize(vf.getDevice());
            Hibernate.initialize(vf.getProperties());
            Hibernate.initialize(vf.getShares());
            Hibernate.initialize(vf.getFiles());
            for (AssetFile af : vf.getFiles())
                Hibernate.initialize(af.getDigests());

            // The list holds just this video, which is what the helper's getVideo returns.
            allVideos = CollectionUtil.list(vf);
            setupOriginalFileData();
        }
    }

    void setupOriginalFileData()
    {
        // Opens its own read-only context even when called inside another one, and looks up
        // originals by video id.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            allVideos.forEach(video -> {
                OriginalFile original = ctxt.db.originalFiles.get(video.getId());
                if (original != null)
                    originals.put(video, original);
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    void setupData() throws IOException
    {
        // Incident profiles load the incident tree, file profiles load one video, and metadata or
        // event profiles load nothing, so allVideos stays empty for them.
        switch (job.getProfileType())
        {
            case VIDEO_DVD:
            case VIDEO_MP4:
            case EVIDENCE_EXPORT:
            case XMP:
            case GENETEC_CLEARANCE:
            case CC_VAULT_INCIDENT:
            case REDACTION_COMPOSITION:
                setupIncidentData();
                break;
            case FILE:
            case PSS:
            case FOOTAGE_UPLOAD:
            case CLEARANCE_FILE:
            case MIDDLEWARE_FILE:
            case CC_VAULT_FILE:
            case CC_EVIDENCE_FILE:
                setupVideoData();
                break;
            case META_DATA_UPLOAD:
            case CC_EVIDENCE_EVENT:
            case CC_EVIDENCE_METADATA_UPDATE:
            case CC_EVIDENCE_ANNOTATIONS_UPDATE:
                // Nothing to do
                break;
            // An unknown profile type ends the run with an Error.
            default:
                throw new Error("Unsupported ExportProfile " + job.getProfile());
        }
    }

    public static long estimateSpaceRequired(Logic logic, ExportJob job) throws Throwable
    {
        // Builds a throwaway instance with a listener that ignores everything, so the estimate can
        // be computed before a job runs without reporting anything.
        ExportThread et = new ExportThread(logic, job, new ExportJobRunProgressListener() {
            @Override public void jobProgress(String statusMessage, int progress) { /*ignored*/ }
            @Override public void jobComplete(ExportJobMetrics metrics) { /*ignored*/ }
        });
        et.setupData();
        et.setupLogging();
        // No temp dir is created; only the task list is built, and the helper is closed once the
        // required output space has been read.
        try (MyExportTaskHelper helper = et.new MyExportTaskHelper()) {
            ExportTaskCollection tasks = et.createTaskList(helper);
            return tasks.getOutputDirSpaceRequired();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    /** This method is only used by unit tests.
     * @return Base64 encoded string of a clip title-page image (if clip title-page was generated) or null
     */
    public String getTestTitlePageEncoded() throws Throwable {

        // Follows the same set-up order as a real run, including a temp dir that is always removed
        // in the finally block.
        setupData();
        setupLogging();
        createTempDir();
        try {
            // Only the first CreateExportClipTitlePageTask is used; without one, the result is
            // null.
            try (MyExportTaskHelper helper = new MyExportTaskHelper()) {
                // we don't create a list of tasks for export as part of this, so we need to fiddle it out here:
                VideoSegmentProducerTask clipTitlePage = getTitlePageTasks(helper).stream()
                        .filter(p -> (p instanceof CreateExportClipTitlePageTask))
                        .findFirst().orElse(null);
                if (clipTitlePage != null) {
                    File titlePagePreview = ((CreateExportClipTitlePageTask) clipTitlePage).getTitlePageImage();
                    return titlePageToBase64(titlePagePreview);
                }
            }
        } finally {
            cleanupTempDir();
        }
        return null;
    }

    String titlePageToBase64(File titlePage) throws Throwable {
        // Reads the whole image into memory and returns it as plain Base64 text.
        return DatatypeConverter.printBase64Binary(Files.readAllBytes(titlePage.toPath()));
    }

    List<VideoSegmentProducerTask> getTitlePageTasks(ExportTaskHelper helper) throws Exception
    {
        // A fresh factory over the given helper; createTaskList builds its own factory in the same
        // way.
        ExportTaskFactory factory = new ExportTaskFactory(helper);
        return factory.getClipTitlePages();
    }

    /////////////////////////////////////////////////////////////////////////////

    void processJob()
    {
        // Any Throwable is recorded through setException, so processJob itself returns normally
        // after cleanup and persistence.
        StopWatch stopwatch = StopWatch.createStarted();
        TaskMetrics taskMetrics = new TaskMetrics();
        try {
            try {
                // createTempDir may reset and persist the job state before the export starts.
                createTempDir();

                log("Exporting: " + job.getSignature());

                taskMetrics = createExportedFiles();
                // Success is audited only for real runs that were not interrupted; the error
                // message is cleared only when there was no failure.
                if (!hasFailed()) {
                    if (!cancelled && !shutdown && !job.isSimulatedExport())
                    {
                        handleExportReadyAuditing();
                    }
                    job.setErrorMessage(null);
                }
            } catch (Throwable e) {
                setException(e, "processJob");
            } finally {
                // Cleanup decides the final state before the job is persisted, so the stored state
                // includes cancellation or failure.
                cleanupProcessedJob();

                // The outer finally still removes the temp dir and closes the output dir if this
                // persist throws.
                logic.exportLogic().updateExportJob(job, null);
            }
        } finally {
            // On shutdown, cleanupTempDir keeps the folder; the output dir is closed in every
            // case, and IoUtil.close is given null when no output dir was set.
            cleanupTempDir();
            IoUtil.close(exportOutputDir);
        }

        // If createExportedFiles threw, taskMetrics is still the empty instance created above, so
        // every task time below defaults to 0 ms.
        exportMetrics.exportElapsedTimeMs = stopwatch.getMs();
        Map<ExportTaskType, Long> tasksElapsedTime = taskMetrics.recordedTaskTime;
        exportMetrics.copyElapsedTimeMs = tasksElapsedTime.getOrDefault(ExportTaskType.COPY, 0L);
        exportMetrics.ffmpegElaspedTimeMs = tasksElapsedTime.getOrDefault(ExportTaskType.FFMPEG, 0L);
        exportMetrics.otherElapsedTimeMs = tasksElapsedTime.getOrDefault(ExportTaskType.OTHER, 0L);
        exportMetrics.videoDurationSecs = taskMetrics.footageProcessedSecs;
        // The resolution is stored as "WIDTHxHEIGHT", for example "1920x1080", or "unknown" when
        // no task recorded a target resolution.
        if (taskMetrics.targetResolution != null) {
            exportMetrics.videoResolution = taskMetrics.targetResolution.width + "x" + taskMetrics.targetResolution.height;
        } else {
            exportMetrics.videoResolution = "unknown";
        }
    }

    private void handleExportReadyAuditing() {
        // Profiles that await confirmation get an awaiting audit entry here instead of a
        // completion entry, to match the AWAITING_CONFIRMATION state set during cleanup.
        if (job.getProfile().getAwaitConfirmation()) {
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.createWithSystemSession()
                            .withAffectedExportJob(job),
                    EXPORT_AWAITING_CONFIRMATION,
                    job.getDescription());
        } else {
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.createWithSystemSession()
                            .withAffectedExportJob(job),
                    EXPORT_COMPLETE,
                    job.getDescription());
        }
    }

    private void cleanupProcessedJob(){
        // Simulated runs skip failure reporting to the Vault and the warnings list.
        if (!job.isSimulatedExport()) {
            closeExportLogAndReportFailureIfAny();
        }

        // The forced reset to 0 with no message tells the listener that the run has ended.
        updateStatus(0, null, true);

        // On shutdown, the output directory, upload files and job state are left untouched so that
        // the job can be resumed.
        if (shutdown)
            return;

        // Clean up the output directory:
        if (!job.isSimulatedExport()) {
            // An owned reservation is always finalized, and it is finalized with zero bytes when a
            // cancel removed the directory.
            if (hasOwnedExportOutputDir()) {
                if (isCancelled() && !keepOutputDir)
                    removeExportDir();
                // Moves space from "pending" space to allocation
                logic.finalizeExportJobSpace(job, exportOutputDirBytesWritten);
            } else if (hasExternalOutputDir()) {
                // An external directory is kept when it is the templated profile directory;
                // otherwise it is removed on cancel or failure.
                if (!keepOutputDir) {
                    if (isCancelled() || hasFailed())
                        removeExportDir();
                }
            }
        }
        // The upload files are no longer needed once the job is finished
        job.getUploadFiles().clear();

        // A cancel overrides any failure, and the completion timestamp and failure audit are
        // skipped.
        if (isCancelled()) {
            job.setState(ExportJobState.CANCELLED);
            exportMetrics.result = job.getState();
            return;
        }
        LOG.info("Setting ExportJob jobCompletionTimeStamp");
        // With no cancel, failure outranks await-confirmation, and await-confirmation outranks
        // success.
        ExportJobState state;
        if (hasFailed())
            state = ExportJobState.FAILED;
        else if (job.getProfile().getAwaitConfirmation())
            state = ExportJobState.AWAITING_CONFIRMATION;
        else
            state = ExportJobState.SUCCEEDED;

        // A job awaiting confirmation is not complete yet, so its completion time is left unset.
        if (state != ExportJobState.AWAITING_CONFIRMATION)
            job.setJobCompletionTimeStamp(new Date());
        job.setState(state);
        exportMetrics.result = job.getState();

        // The failure audit uses the error message set by closeExportLogAndReportFailureIfAny or
        // setException.
        if (job.getState() == ExportJobState.FAILED && !job.isSimulatedExport()) {
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.createWithSystemSession()
                            .withAffectedExportJob(job),
                    EXPORT_FAILED,
                    job.getDescription(),
                    job.getErrorMessage());
        }
    }

    ExportTaskCollection createTaskList(ExportTaskHelper helper) throws IOException, Exception
    {
        // A separate factory from getTitlePageTasks; estimateSpaceRequired and createExportedFiles
        // both go through this method.
        ExportTaskFactory factory = new ExportTaskFactory(helper);
        return factory.createExportTasks();
    }

    String calculateExportDownloadFileName(ExportTaskHelper helper) {
        String template;
        // Only DVD, MP4 and evidence exports have configurable templates; other types, and empty
        // settings, fall back to the default template.
        switch (job.getProfileType()) {
            case VIDEO_DVD:
                template = logic.getInitSettings().getExportDvdFileName();
                break;
            case VIDEO_MP4:
                template = logic.getInitSettings().getExportMp4FileName();
                break;
            case EVIDENCE_EXPORT:
                template = logic.getInitSettings().getExportEvidenceFileName();
                break;
            default:
                template  = null;
                break;
        }

        template = defaultIfEmpty(template, job.producesSingleFile() ? DEFAULT_FILE_TEMPLATE : DEFAULT_BUNDLE_TEMPLATE).trim();

        // For example, "Case {Ref}-{export-signature}.{extension}" with signature S1 and extension
        // mp4 becomes "Case {Ref}-S1.mp4" before the custom fields are handled.
        String fileName = template.replace("{" + FIELD_EXPORT_SIGNATURE + "}", job.getSignature());
        fileName = fileName.replace("{" + FIELD_EXTENSION + "}", job.getDownloadExtension());

        // Without custom field values, leftover {...} placeholders stay in the name until
        // sanitizeFilename.
        if (helper.getCustomFieldValues() != null) {
            int startIndex = 0;
            // Each pass finds the next "{" from startIndex; a "{" with no following "}" is skipped
            // by moving one past it.
            for (int index = fileName.indexOf("{", startIndex); index != -1; index = fileName.indexOf("{", startIndex)) {
                startIndex = index + 1;
                int endIndex = fileName.indexOf("}", index);
                if (endIndex == -1)
                    continue;
                // Field names are trimmed and lower-cased before lookup, so "{ Ref }" looks up
                // "ref"; empty braces "{}" are left as they are.
                String fieldName = fileName.substring(1 + index, endIndex).trim().toLowerCase();
                if (fieldName.isEmpty())
                    continue;
                String value = null;

                CustomFieldEntry entry = helper.getCustomFieldValues().get(fieldName);
                if (entry != null) {
                    value = entry.shortValue;
                }
                // An unknown field or an empty value becomes "", so "Case {Ref}-S1.mp4" with no
                // Ref entry gives "Case -S1.mp4".
                value = defaultIfEmpty(value, "").trim();
                fileName = fileName.substring(0, index) + value + fileName.substring(endIndex + 1);
                // Override start index so we don't enter an infinite loop if the custom value contains {...}
                startIndex = index + value.length() + 1;
            }
        }

        // A template that expands to nothing falls back to export-SIGNATURE.EXTENSION.
        if (StringUtil.isEmpty(fileName)) {
            fileName = "export-" + job.getSignature() + "." + job.getDownloadExtension();
        }

        // The final name is passed through FileUtil.sanitizeFilename after all substitutions.
        fileName = FileUtil.sanitizeFilename(fileName);
        
        return fileName;
    }

    MyExportTaskHelper helperForJob() {
        // The simulated helper extends the real one, so only its logging and file-writing
        // overrides differ.
        return job.isSimulatedExport() ? new ExportTaskSimulatedRunHelper() : new MyExportTaskHelper();
    }

    TaskMetrics createExportedFiles() throws Throwable
    {
        // Data loading and the logging set-up happen before the helper exists; any exception here,
        // including a filesystem-full error, is recorded as a failure instead of being thrown.
        setupData();
        setupLogging();
        TaskMetrics taskMetrics = new TaskMetrics();

        try {
            try (MyExportTaskHelper helper = helperForJob()) {
                // Configure offsite service, any configuration errors will throw an exception
                try (OffsiteExportService offsiteService = configureOffsiteService(helper)) {
                    // A frozen server fails the job before any task runs; the early return still
                    // closes the offsite service and the helper.
                    if (logic.isServerFrozen()) {
                        error("Checking Service - The service is frozen ");
                        setFailure(new ExportFileSpaceBrokenWarning(job.getId()));
                        return taskMetrics;
                    }

                    // Each step below is gated on hasFailed, so the first failure, such as a
                    // missing file in checkVideos, skips the rest.
                    if (!hasFailed() && offsiteService != null)
                        offsiteService.init();

                    if (!hasFailed())
                        job.setDownloadFilename(calculateExportDownloadFileName(helper));

                    if (!hasFailed())
                        checkVideos();

                    if (!hasFailed()) {
                        updateStatus(0, "Preparing output directory", true);

                        ExportTaskCollection tasks;
                        // The task list is built before the output dir is chosen, because
                        // reserving filespace space needs the task list's space estimate.
                        tasks = createTaskList(helper);

                        // The offsite service may change the task list before the tasks run.
                        if (offsiteService != null)
                            offsiteService.updateTaskList(tasks);

                        // May reserve space or create a directory; it returns null for box exports
                        // or when nothing needs reserving.
                        ExclusiveFileStoreDir exportDir = determineExportDir(tasks);
                        helper.setExportOutputDir(exportDir);

                        try {
                            tasks.run();

                            if (offsiteService != null) {
                                // If the service was successful, force the service to finalise
                                if (!hasFailed()) {
                                    offsiteService.finalise();
                                } else {
                                    offsiteService.shutdown();
                                }
                            }

                            // A failure signalled without an exception, for example through
                            // setFailure during a task, also removes the files exported so far.
                            if (hasFailed()) {
                                // Remove any files that were already exported
                                helper.deleteExportedFiles();
                            }
                        } catch (Throwable e) {
                            // On an exception, the offsite service is shut down and partial files
                            // are deleted before the exception is rethrown to the outer catch
                            // blocks.
                            if (offsiteService != null)
                                offsiteService.shutdown();
                            helper.deleteExportedFiles();
                            throw e;
                        }
                        // Only runs that finish without throwing add bytes; these later feed the
                        // space finalization.
                        exportOutputDirBytesWritten += helper.getExportOutputDirBytesWritten();
                    }
                    // Read from the helper even when the task block was skipped, so processJob
                    // gets whatever metrics were recorded.
                    taskMetrics = helper.getTaskMetrics();
                }
            }
        } catch (FilesystemFull ff) {
            // A full filesystem gets its own warning type instead of the generic error warning
            // from setException.
            sanitiseAndPrintStackTrace(ff);
            setFailure(new ExportFilesystemFullWarning(job.getId(), ff));
        } catch (Throwable e) {
            // The message is sanitized before it is logged; setException below records the full
            // stack on the job.
            log("Error during session: " + getSanitisedMessage(e, null));
            setException(e, "during export");
        }
        return taskMetrics;
    }

    ExclusiveFileStoreDir determineExportDir(ExportTaskCollection tasks) throws IOException, FilesystemFull
    {
        ExclusiveFileStoreDir exportDir = null;
        boolean ownExportDir = false;
        ExportProfile profile = job.getProfile();
        String exportProfileDirectory = profile.getOutputDirectory();
        // Box exports get no output directory, so the helper's output dir is null.
        if (!profile.isExportedToBox()) {
            boolean isTemplated = false;
            if (StringUtil.isNotEmpty(exportProfileDirectory)) {
                // Some of the templates use the video file names for filenames so we have to expand these operations
                isTemplated = profile.getConvertedFootageTemplate().useTemplateForFilename ||
                              profile.getOriginalFootageTemplate().useTemplateForFilename ||
                              StringUtil.isNotEmpty(profile.getExportMetadataTemplate().metadataFilenameTemplate);
                // When templates build file names from video names, the profile directory is used
                // as it is, with no per-job subfolder.
                exportDir = getNonFilespaceExportOutputDirectory(exportProfileDirectory, isTemplated);
            } else {
                // A filespace directory is reserved only when the tasks need space and the run is
                // not simulated; otherwise exportDir stays null.
                long reservationRequired = tasks.getOutputDirSpaceRequired();
                if (reservationRequired > 0 && !job.isSimulatedExport()) {
                    ExportJob updatedJob = logic.reserveSpaceForExportJob(job, reservationRequired);
                    exportDir = logic.getExclusiveFileStoreDir(updatedJob);
                    ownExportDir = true;
                    exportDir.deleteNow();
                }
            }
            // keepOutputDir takes the isTemplated value, so a shared templated profile directory
            // is never deleted during cleanup.
            if (exportDir != null)
                setExportOutputDirectory(exportDir, ownExportDir, isTemplated);
        }
        return exportDir;
    }

    void checkVideos() throws FileStoreLockException
    {
        // Stops at the first deleted video or missing file, leaving a failure warning; each lock
        // is waited for and released by try-with-resources.
        try {
            for (VideoFile video : allVideos) {
                if (failIfDeleted(video))
                    return;
                // Directory-stored videos are checked file by file against their asset list, and
                // single-file videos as one file.
                if (video.isStoredAsDirectory()) {
                    try (LockedFileStoreDir dir = logic.getLockedFileStoreDir(video, true /*waitForLock*/)) {
                        for (AssetFile af : video.getFiles()) {
                            try (LockedFileStoreFile file = dir.file(af.getName())) {
                                if (failIfFileMissing(file)) {
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    try (LockedFileStoreFile file = logic.getLockedFileStoreFile(video, true /*waitForLock*/)) {
                        if (failIfFileMissing(file)) {
                            return;
                        }
                    }
                }
            }
        } catch (RemoteVideoException e) {
            // Only a single-video job on a central manager turns a remote video into
            // remoteFileError; anywhere else the exception propagates.
            if (logic.getSettings().isCentralManager() && job.getVideoFile() != null) {
                remoteFileError();
            } else {
                throw e;
            }
        } catch (FileStoreUnavailableException e) {
            // An unavailable filespace becomes a FILESPACE_UNAVAILABLE failure whose description
            // carries the exception message.
            error(e.getMessage());
            setFailure(new ExportFailWarning(WarningCode.EXPORT_FAILED,
                    ExportFailReason.FILESPACE_UNAVAILABLE,
                    job.getId(),
                    e.getMessage(),
                    Key.ExportFailWarningFilespaceUnavailableDescription.addArgs(e.getMessage())));
        }
    }

    boolean failIfDeleted(VideoFile video)
    {
        // A video counts as deleted when it has no filespace or has a deletion timestamp.
        if (video.getFileSpace() == null || video.getDeletionTimeStamp() != null) {
            error("Checking files - file was deleted : " + video.getName());
            setFailure(new ExportFileNotFoundWarning(job.getId(), video.getName()));
            return true;
        }
        return false;
    }

    OffsiteExportService configureOffsiteService(ExportTaskHelper helper) throws Exception {
        OffsiteExportService offsiteService = null;
        // Non-offsite profiles return null and leave the helper's offsite service unset.
        if (job.getProfile().isOffsiteExport()) {
            if (!job.isSimulatedExport()) {
                switch(job.getProfile().getOffsiteServiceType()) {
                    case BOX:
                        offsiteService = new BoxExportServiceImpl(logic, job);
                        break;
                    case CRYPTSHARE:
                        // An empty owner email aborts the whole export with an Error before any
                        // service is created.
                        if (StringUtil.isEmpty(job.getOwner().getEmail()))
                            throw new Error(EMAIL_ADDRESS_FOR_EXPORT_REQUIRED);
                        offsiteService = new CryptshareExportServiceImpl(logic, job);
                        break;
                    case AUROR:
                        offsiteService = new AurorExportServiceImpl(logic, job, incident, helper);
                        break;
                    case EVIDENCE_COM:
                        offsiteService = new EvidenceComExportServiceImpl(logic, job, incident);
                        break;
                    case JUSTIZBOX:
                        if (StringUtil.isEmpty(job.getOwner().getEmail()))
                            throw new Error(EMAIL_ADDRESS_FOR_EXPORT_REQUIRED);
                        offsiteService = new JustizboxExportServiceImpl(logic, job, helper);
                        break;
                    default:
                        // An offsite type not listed here ends the run with an Error.
                        throw new Error("Unsupported offsite service type: " + job.getProfile().getOffsiteServiceType());
                }
            } else if (job.isSimulatedExport()) {
                // Run off site submissions in simulated runs.
                switch(job.getProfile().getOffsiteServiceType()) {
                    case BOX:
                        // Unsupported in job simulations, need service specific simulation process.
                        offsiteService = null;
                        break;
                    case CRYPTSHARE:
                        // Unsupported in job simulations, need service specific simulation process.
                        offsiteService = null;
                        break;
                    case AUROR:
                        // Unsupported in job simulations, need service specific simulation process.
                        offsiteService = null;
                        break;
                    case EVIDENCE_COM:
                        // Unsupported in job simulations, need service specific simulation process.
                        offsiteService = null;
                        break;
                    // In simulated runs, only JUSTIZBOX builds a real service, and a missing owner
                    // email is also written to the simulation log before the Error is thrown.
                    case JUSTIZBOX:
                        if (StringUtil.isEmpty(job.getOwner().getEmail())) {
                            String message = EMAIL_ADDRESS_FOR_EXPORT_REQUIRED;
                            helper.logError(message);
                            throw new Error(message);
                        }
                        offsiteService = new JustizboxExportServiceImpl(logic, job, helper);
                        break;
                    // In a simulation, an offsite type not listed here gets no service instead of
                    // an Error.
                    default:
                        offsiteService = null;
                        break;
                }
            }

            // Set on the helper even when null, as it is for most simulated offsite types.
            helper.setOffsiteService(offsiteService);
        }
        return offsiteService;
    }

    ExclusiveFileStoreDir getNonFilespaceExportOutputDirectory(String profileDirectory, boolean isTemplated) throws IOException
    {
        // Untemplated exports get a per-job subfolder named TIMESTAMP-SIGNATURE under the profile
        // directory.
        if (!isTemplated) {
            String dirName;
            // With reuse enabled, the first generated name is persisted on the job, so a retry
            // writes into the same folder.
            if (logic.getInitSettings().getExportReuseNonFilespaceDirOnRetry()) {
                dirName = job.getNonFilespaceDirName();
                if (StringUtil.isEmpty(dirName)) {
                    dirName = makeNonFilespaceExportOutputDirectoryName();
                    job.setNonFilespaceDirName(dirName);
                    logic.exportLogic().updateExportJob(job, null);
                }
            } else {
                dirName = makeNonFilespaceExportOutputDirectoryName();
            }

            // Simulated runs return a handle to a folder that may not exist.
            final File exportDir = new File(profileDirectory, dirName);
            // Simulated runs don't create the output directory
            if (!job.isSimulatedExport()) {
                if (!exportDir.isDirectory() && !exportDir.mkdirs())
                    throw new IOException("Failed to create export output directory " + exportDir.getPath());
            }
            return ExclusiveFileStoreDir.createLocal(exportDir);
        } else {
            // A templated export writes straight into the profile directory.
            return ExclusiveFileStoreDir.createLocal(new File(profileDirectory));
        }
    }

    private String makeNonFilespaceExportOutputDirectoryName()
    {
        // Formats the current time with pattern yyyy-MM-dd'T'hhmmss and appends "-" and the
        // signature.
        return new SimpleDateFormat("yyyy-MM-dd'T'hhmmss").format(getNow()) + "-" + job.getSignature();
    }

    boolean failIfFileMissing(LockedFileStoreFile file) throws FileStoreUnavailableException
    {
        // Records a file-not-found warning that carries the file's string form; the caller stops
        // checking when this returns true.
        if (!file.exists()) {
            error("Checking files - file not found: " + file);
            setFailure(new ExportFileNotFoundWarning(job.getId(), file.toString()));
            return true;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    private class MyExportTaskHelper extends ExportTaskHelperImpl implements ExportTaskUploadHelper
    {
        /**
         * Tasks report through this monitor with force=false, so their updates are throttled by
         * updateStatus.
         */
        private final ExportProgressMonitor progress = new ExportProgressMonitor((desc, percent) -> updateStatus(percent, desc, false));
        private IncidentFieldSet fieldSet;

        public MyExportTaskHelper()
        {
            /* nothing to do */
        }

        @Override
        public void yield()
        {
            // Tasks call this between steps; throwing an Error unwinds the task run, with shutdown
            // checked before failure and failure before cancel.
            if (shutdown)
                throw new Error("Shutdown requested");
            if (hasFailed())
                throw new Error("Failed");
            if (isCancelled())
                throw new Error("Job is cancelled");
        }

        @Override
        public void copyFileToExportDir(File f, String targetFileName, ExportFileType fileType, ExportArtefactMetadata metadata)
                throws IOException, InterruptedException
        {
            // Offsite copies go to the inherited offsiteExportService and record the target name
            // through trackExportedFile; local copies use the base implementation.
            if (job.getProfile().isOffsiteExport()) {
                offsiteExportService.copyFileToExportDir(job, f, targetFileName, metadata);
                trackExportedFile(targetFileName);
            } else {
                super.copyFileToExportDir(f, targetFileName, fileType, metadata);
            }
        }

        @Override
        public void copyFileToExportDir(FileStoreFile f, String targetFileName, ExportFileType fileType, ExportArtefactMetadata metadata)
                throws IOException, InterruptedException
        {
            if (job.getProfile().isOffsiteExport()) {
                offsiteExportService.copyFileToExportDir(job, f.getDirectAccessFile(), targetFileName, metadata);
                trackExportedFile(targetFileName);
            } else {
                super.copyFileToExportDir(f, targetFileName, fileType, metadata);
            }
        }

        @Override
        public void copyStreamToExportDir(InputStream stream, String targetFileName, String fileHash, ExportFileType fileType, long size, ExportArtefactMetadata metadata)
                throws IOException, InterruptedException
        {
            if (job.getProfile().isOffsiteExport()) {
                offsiteExportService.copyStreamToExportDir(job, stream, targetFileName, fileHash, size, metadata);
                trackExportedFile(targetFileName);
            } else {
                super.copyStreamToExportDir(stream, targetFileName, fileHash, fileType, size, metadata);
            }
        }

        @Override
        public void deleteTargetFile(String targetFileName) throws IOException
        {
            // Deletion follows the same offsite-or-local split as the copy methods.
            if (job.getProfile().isOffsiteExport()) {
                offsiteExportService.deleteTargetFile(job, targetFileName);
            } else {
                super.deleteTargetFile(targetFileName);
            }
        }

        @Override
        public ExportJob getJob()
        {
            return job;
        }

        @Override
        public Incident getIncident()
        {
            return incident;
        }

        @Override
        public VideoFile getVideo()
        {
            // Returns the first video; if allVideos is empty, as it is for profile types whose
            // setupData loads nothing, this throws IndexOutOfBoundsException.
            return allVideos.get(0);
        }

        @Override
        public Logic getLogic()
        {
            return logic;
        }

        @Override
        public IncidentFieldSet getEvidenceExportFields()
        {
            // Built on first use and cached for the life of the helper.
            if (fieldSet == null)
                fieldSet = new IncidentFieldSet(logic.getInitSettings(), job.getIncludeConfidentialMetadata());
            return fieldSet;
        }

        @Override
        public ExportTaskUploadHelper getUploadHelper()
        {
            return this;
        }

        @Override
        protected File getExportFile(String name)
        {
            // Temporary export files are created under the job temp dir, so they share its cleanup
            // rules.
            return new File(getTempDir(), name);
        }

        @Override
        public void flushCvmNotifications()
        {
            // After waiting for the Vault, yield() stops the task if a Vault cancel or a local
            // interrupt was picked up.
            flushVaultStatusNotifications(true);
            this.yield();
        }

        @Override
        public void suppressCvmNotifications()
        {
            suppressVaultStatusNotifications();
        }

        @Override
        public void handleNonTransientUploadException(UploadException e)
        {
            // Errors for uploads that are already complete are ignored; a cancel from the upload
            // side only stamps the deletion time, and otherwise the first failure is kept.
            if (!e.isAlreadyComplete()) {
                if (e.isCancelled())
                    setLearnedCancelled();
                else if (!hasFailed())
                    setFailure(e.getFailure(job.getId()));
            }
        }

        @Override
        public void saveJobReadyForUpload()
        {
            // yield() comes first so that a job that was interrupted or has failed is not
            // persisted as UPLOADING.
            this.yield();
            if (job.getProfileType().getRequiresUpload()) {
                job.setState(ExportJobState.UPLOADING);
                logic.exportLogic().updateExportJob(job, null);
            }
        }

        @Override
        public ExportProgressMonitor getProgress()
        {
            return progress;
        }

        @Override
        public void registerInterruptibleTask(InterruptibleTask task)
        {
            // Tasks added here are interrupted by interrupt(); the list is never cleared during a
            // run.
            interruptibleTasks.add(task);
        }

        @Override
        public OriginalFile getOriginalFile(VideoFile vf) {
            // Returns null for videos that have no original-file record.
            return originals.get(vf);
        }

        @Override
        public ExportTimecodeTrackElementsOverride getTimecodeTrackElementsForOverride() {
            // GPS is the only element that can be excluded; EnumSet.copyOf fails on an empty
            // collection, so the empty case uses noneOf.
            List<TimecodeTrackElementType> exclusions = new ArrayList<>();
            if (!getJob().shouldIncludeGpsMetadata()) {
                exclusions.add(TimecodeTrackElementType.GPS);
            }
            return new ExportTimecodeTrackElementsOverride(
                    null, // The inclusion set is never overridden
                    exclusions.isEmpty() ? EnumSet.noneOf(TimecodeTrackElementType.class) : EnumSet.copyOf(exclusions)
            );
        }
    }

    /**
     * Every file operation is recorded in simulationLog and nothing is written to the output
     * directory; only offsite services that exist in a simulation also receive the files.
     */
    public class ExportTaskSimulatedRunHelper extends MyExportTaskHelper {

        /**
         * Because this constructor runs inside the outer instance, it replaces the outer
         * simulationLog.
         */
        public ExportTaskSimulatedRunHelper() {
            // Start a fresh log for each simulation run.
            simulationLog = new ExportSimulatedRun();
        }

        @Override
        public void copyFileToExportDir(File f, String targetFileName, ExportFileType fileType, ExportArtefactMetadata metadata)
                throws IOException, InterruptedException
        {
            String content = null;
            // Only TEXT files have their content read into the log; other file types are logged by
            // name with null data.
            if (fileType == ExportFileType.TEXT) {
                content = FileUtils.readFileToString(f, UTF_8);
            }
            // The offsite service is called only when one was built for the simulation, which
            // configureOffsiteService does for JUSTIZBOX only.
            if (job.getProfile().isOffsiteExport() && offsiteExportService != null) {
                offsiteExportService.copyFileToExportDir(job, f, targetFileName, metadata);
            }
            // Each simulated copy adds one FILE_CREATE entry under the target name.
            simulationLog.writeLog(SimulatedEventType.FILE_CREATE, targetFileName, content);
        }

        @Override
        public void copyFileToExportDir(FileStoreFile f, String targetFileName, ExportFileType fileType, ExportArtefactMetadata metadata)
                throws IOException, InterruptedException
        {
            String content = null;
            if (fileType == ExportFileType.TEXT) {
                // The file-store stream is opened just to read the text and is closed straight
                // away.
                try (InputStream stream = f.read()){
                    content = IOUtils.toString(stream, UTF_8);
                }
            }
            if (job.getProfile().isOffsiteExport() && offsiteExportService != null ) {
                offsiteExportService.copyFileToExportDir(job, f.getDirectAccessFile(), targetFileName, metadata);
            }
            simulationLog.writeLog(SimulatedEventType.FILE_CREATE, targetFileName, content);
        }

        @Override
        public void copyStreamToExportDir(InputStream stream, String targetFileName, String fileHash, ExportFileType fileType, long size, ExportArtefactMetadata metadata)
                throws IOException, InterruptedException
        {
            String content = null;
            if (fileType == ExportFileType.TEXT) {
                // Reading TEXT content consumes the stream here, before it is passed to any
                // offsite service below.
                content = IOUtils.toString(stream, UTF_8);
            }
            if (job.getProfile().isOffsiteExport() && offsiteExportService != null) {
                offsiteExportService.copyStreamToExportDir(job, stream, targetFileName, fileHash, size, metadata);
            }
            simulationLog.writeLog(SimulatedEventType.FILE_CREATE, targetFileName, content);
        }

        @Override
        public void deleteTargetFile(String targetFileName) throws IOException {
            // Nothing is deleted in a simulated run
        }

        @Override
        public boolean shouldRunTaskEvenForSimulatedRun() {
            // Returns false, which the name ties to not running tasks in a simulated run.
            return false;
        }

        @Override
        public void logError(String error) {
            // Errors and messages go to the simulation log, each tagged with its own event type.
            simulationLog.writeLog(SimulatedEventType.OTHER_ERROR, error);
        }

        @Override
        public void log(String message) {
            simulationLog.writeLog(SimulatedEventType.OTHER, message);
        }

        @Override
        public void logTemplateError(String error) {
            simulationLog.writeLog(SimulatedEventType.TEMPLATE_ERROR, error);
        }

        @Override
        public void logFilenameTemplateError(String error) {
            simulationLog.writeLog(SimulatedEventType.FILENAME_TEMPLATE_ERROR, error);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    /** Implementation of a log file for simulated export run */
    public static class ExportSimulatedRun {

        /**
         * A mutable public list that simulation callers read directly; entries keep the order they
         * were written.
         */
        public List<SimulatedRunLogEntry> logs = new ArrayList<>();

        public void writeLog(SimulatedEventType type, String name) {
            this.logs.add(new SimulatedRunLogEntry(type, name));
        }

        public void writeLog(SimulatedEventType type, String name, String data) {
            this.logs.add(new SimulatedRunLogEntry(type, name, data));
        }
    }

    /**
     * One simulation event: its type, a name (a target file name or a message) and optional data
     * such as text file content.
     */
    public static class SimulatedRunLogEntry {
        public SimulatedEventType type;
        public String name;
        public String data;
        /**
         * Leaves data null, as for errors and plain messages.
         */
        public SimulatedRunLogEntry(SimulatedEventType type, String name) {
            this.type = type;
            this.name = name;
        }
        public SimulatedRunLogEntry(SimulatedEventType type, String name, String data) {
            this.type = type;
            this.name = name;
            this.data = data;
        }
    }

    /**
     * The helper writes FILE_CREATE, OTHER_ERROR, OTHER, TEMPLATE_ERROR and
     * FILENAME_TEMPLATE_ERROR entries; TEMPLATE_FILE_CONTENT is not written by any code here.
     */
    public enum SimulatedEventType {
        FILE_CREATE,
        TEMPLATE_FILE_CONTENT,
        FILENAME_TEMPLATE_ERROR,
        TEMPLATE_ERROR,
        OTHER_ERROR,
        OTHER
    }

    /**
     * Returns the log of the most recent simulated helper, or the initial empty log if none was
     * created.
     */
    public ExportSimulatedRun getSimulationLog() {
        return simulationLog;
    }
    /**
     * Complete only after processJob returns; the result field is not set on shutdown.
     */
    public ExportJobMetrics getExportMetrics() {
        return exportMetrics;
    }
}
