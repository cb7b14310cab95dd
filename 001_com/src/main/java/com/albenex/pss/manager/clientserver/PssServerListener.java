package com.albenex.pss.manager.clientserver;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionProgressStage;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.logic.filestore.FileVerificationState;
import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.notification.NotificationType;
import com.albenex.pss.manager.logic.tvm.DevAgentConnectionStatus;
import com.albenex.pss.manager.logic.tvm.TvmEvent;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.msiportal.MsiPortalMetadataAdto;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.dto.UserImportStatusAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

/**
 * Marker interface for PSS Server listeners. Implementors implement one of the
 * nested interfaces and its event method or methods.
 */
public interface PssServerListener extends EventListener {

    /**
     * Receives changes to individual video files; the visit argument scopes playback enablement to
     * one session rather than to all users.
     */
    interface VideoListener extends PssServerListener {

        void videoFileUpdated(VideoFile vf);

        void videoFileDeleted(VideoFile vf);

        /**
         * Indicates when a VideoFile is now playable for the given visit
         */
        void videoFilePlaybackEnabled(VideoFile vf, PssVisit s);
    }

    /**
     * Separate from VideoListener so that components interested only in property edits need not
     * handle updates, deletions or playback events.
     */
    interface VideoPropertiesListener extends PssServerListener {

        /**
         * Notification from the PSS Server that the properties of a video file have been updated.
         *
         * @param vf
         */
        void videoFilePropertiesUpdated(VideoFile vf);
    }

    /**
     * Extends MiscListener, so it is also one of the miscellaneous notification listeners, not
     * tied to one Controller.
     */
    interface VideoNotificationCountListener extends MiscListener {

        /**
         * The add and remove lists carry the users or groups whose notification counts change;
         * isSessionUser marks whether the change applies to the current session's user.
         */
        void updateVideoNotificationCount(VideoFile vf,
                                          PssUserOrGroup writeAccessGroup, PssUserOrGroup readAccessGroup,
                                          Collection<PssUserOrGroup> notifyUserAddList,
                                          Collection<PssUserOrGroup> notifyUserRemoveList, boolean isSessionUser);

        void updateDownloadedVideoNotificationCount(VideoFile vf, final PssUserOrGroup pssUserOrGroup,
                                                    final boolean isSessionUser);
    }

    /**
     * Incident counterpart of VideoNotificationCountListener, taking the same access groups and
     * add and remove lists.
     */
    interface IncidentNotificationCountListener extends MiscListener {

        void updateIncidentNotificationCount(Incident inc,
                                             PssUserOrGroup writeAccessGroup, PssUserOrGroup readAccessGroup,
                                             Collection<PssUserOrGroup> notifyUserAddList,
                                             Collection<PssUserOrGroup> notifyUserRemoveList, boolean isSessionUser);

    }

    /**
     * Carries only the job and the session-user flag; the job itself is expected to identify whose
     * count changes.
     */
    interface ExportNotificationCounterListener extends MiscListener {

        void updateExportNotificationCount(ExportJob ej, boolean isSessionUser);
    }

    interface ImportNotificationCounterListener extends MiscListener {

        void updateImportNotificationCount(ImportJob ij, boolean isSessionUser);
    }

    /**
     * Takes no arguments, so implementations must work out the current warning count themselves.
     */
    interface AppWarningNotificationCounterListener extends MiscListener {
        void updateAppWarningNotificationCount();
    }

    interface RedactionNotificationListener extends MiscListener {
        void updateRedactionNotificationCount(RedactionProject project);
    }

    /**
     * Clears one notification type for one user or group, rather than changing a count.
     */
    interface NotificationListener extends MiscListener {
        void clearNotification(PssUserOrGroup group, NotificationType type);
    }

    interface DevicesStreamingControlsListener extends PssServerListener {

        /**
         * Notification from the PSS Server of changes to the devices streaming controls
         *
         * @param obj
         */
        void deviceStreamControlsUpdated(DeviceAvStreamController obj);
    }

    /**
     * The category constants are distinct bits, so a single vdsSiteChanged call can report several
     * categories OR'd together, e.g. SESSION | OTHER = 5.
     */
    interface VdsSiteListener extends PssServerListener {

        /**
         * Bit 0 (value 1).
         */
        static final int SESSION = 1;
        /**
         * Bit 1 (value 2).
         */
        static final int EXPORT_COUNT = 1 << 1;
        /**
         * Bit 2 (value 4).
         */
        static final int OTHER = 1 << 2;

        /**
         * Notification from the PSS Server that a VdsSite export has been updated
         *
         * @param export
         */
        void vdsSiteExportUpdated(VdsSiteExport export);

        /**
         * Notification from the PSS Server that the current VdsSite has changed
         *
         * @param obj      The Controller that has been updated
         * @param category What category of update it was
         */
        void vdsSiteChanged(VdsSiteController obj, int category);

    }

    /**
     * Reports the status of a redaction project; progress within a stage is reported separately by
     * RedactionProjectProgressListener.
     */
    interface RedactionProjectListener extends MiscListener {
        void updateRedactionProjectStatus(RedactionProject project);
    }

    /**
     * Progress is reported per stage, so progressPercent refers to the given stage rather than to
     * the whole project.
     */
    interface RedactionProjectProgressListener extends MiscListener {
        void updateRedactionProjectProgress(RedactionProject project, CalipsaRedactionProgressStage stage,
                                            int progressPercent);
    }

    /**
     * Reports events within the server
     */
    interface ErrorListener extends MiscListener {

        /**
         * Reports an error within the server
         *
         * @param from - what logic object reported this error
         * @param x    - what error happened
         */
        void error(Logic from, Throwable x);


    }

    /**
     * Listens for changes to the state of the backend Devices.
     */
    interface DeviceListener extends PssServerListener {

        /**
         * Passes the whole controller, so listeners read whatever state they need from it.
         */
        void deviceUpdated(DeviceController obj);
    }

    /**
     * Listener for device video asset download state
     */
    interface DownloadListener extends PssServerListener {

        void videoDownloadCompleted(VideoFile vf);
    }

    /**
     * Listens for changes to the verification status of files
     */
    interface FileVerificationListener extends PssServerListener {

        /**
         * Identifies the file by its video asset id rather than a VideoFile, and reports
         * stored-file and timestamp verification separately.
         */
        void verificationUpdated(long videoAssetId,
                                 FileVerificationState storedState, TimestampVerificationState timeStampState);
    }

    interface FilesystemUsageListener extends MiscListener {

        /**
         * A notification from the PSS Backend to the UI that the PSS Server's Filesystem's
         * FileSpaceCategory usage statistics have been updated.
         *
         * @param weightsByCategory The map of FileSpaceCategory to FileStorageBytes
         */
        void filesystemBytesAltered(Map<Filesystem.FileSpaceCategory, FileStorageBytes> weightsByCategory);
    }

    /**
     * A listener for when the service status changes
     */
    interface ServiceStatusListener extends PssServerListener.MiscListener {

        /**
         * The flag carries the database status.
         */
        void serviceStatusUpdated(boolean db);
    }

    interface SystemHealthCheckStateListener extends MiscListener {
        void systemHealthCheckStateChanged();
    }

    /**
     * A listener for when the global licence expiry state changes
     */
    interface GlobalLicenceExpiryStateListener extends PssServerListener.MiscListener {

        void globalLicenceExpiryStateChanged(GlobalLicenceExpiryState state);
    }

    /**
     * A listener for when the licensed features change
     */
    interface DynamicLicenceStateListener extends MiscListener {
        /**
         * Carries no details; listeners must re-read the licensed features themselves.
         */
        void licensedFeaturesChanged();
    }

    /**
     * Covers both one-off report jobs and scheduled reports, each with add, update and delete
     * events.
     */
    interface ReportListener extends PssServerListener {
        void reportJobAdded(ReportJob job);

        void reportJobUpdated(ReportJob job);

        /**
         * Progress is a boxed Integer, so it may be null; progressTask describes the step
         * currently running.
         */
        void reportJobProgress(ReportJob job, Integer progress, String progressTask);

        void reportJobDeleted(ReportJob job);

        void scheduledReportJobAdded(ScheduledReport job);

        void scheduledReportJobUpdated(ScheduledReport job);

        void scheduledReportJobDeleted(ScheduledReport job);
    }

    interface BasestationListener extends PssServerListener {

        void basestationChanged(BasestationController obj);
    }

    interface DockControllerListener extends PssServerListener {

        void dockControllerStatusChanged(DockControllerController obj);
    }

    interface PreprocessConfigChangeListener extends PssServerListener {

        /**
         * The completion Runnable is handed to the listener so it can signal when its
         * preprocessing has finished.
         */
        void preprocessConfigurationChanged(ConfigChangeInfo info, Runnable completion);
    }

    /**
     * A PSS Server listener for configuration changes.
     */
    interface ConfigChangeListener extends PssServerListener {

        /**
         * Called after a configuration change; listeners that need to run last override
         * invokeAfterOtherListeners.
         */
        void configurationChanged(ConfigChangeInfo ccInfo);

        /**
         * Whether this listener wants to be invoked after other listeners
         *
         * @return true if this listener should be invoked after all the other listeners
         */
        default boolean invokeAfterOtherListeners() {
            // By default listeners have no ordering preference.
            return false;
        }
    }

    interface MsiPortalNotificationListener extends PssServerListener {
        void configurationUpdated(MsiPortalMetadataAdto configDTO);
    }

    /**
     * A PSS Server Listener notified when the Server's live statistics have been updated.
     */
    interface LiveStatsListener extends PssServerListener.MiscListener {

        void liveStatsUpdated();
    }

    /**
     * A PSS Server Listener notified of backup status updates.
     */
    interface BackupStatusListener extends PssServerListener.MiscListener {
        void backupStatusUpdated(BackupStatusAdto status);
    }

    interface UserImportToolListener extends MiscListener {
        void executionStatusUpdated(UserImportStatusAdto dto);
    }

    /**
     * A listener for the system being suspended and resumed
     */
    interface SystemPowerStateListener extends PssServerListener.MiscListener {

        /**
         * Paired with systemResumed; implementations should expect both to be called around a
         * suspend.
         */
        void systemSuspended();

        void systemResumed();

    }

    interface PlatformChangeStatusListener extends MiscListener {

        void platformChangeStatusUpdated(PlatformChangeReportAdto report);

    }

    interface CryptoKeyStateChangeListener extends MiscListener {

        /**
         * The CryptoKey is being reset.
         *
         * @param onComplete - to be run when this PssServerListener has completed its operation.
         */
        void cryptoKeyResetting(Runnable onComplete);

        /**
         * The CryptoKey has been recovered and is available for use.
         */
        default void cryptoKeyRecovered() {
        }
    }

    /**
     * Wall, event-log and connection listeners are kept separate so components subscribe only to
     * what they show.
     */
    interface TvmWallListener extends PssServerListener {

        void wallUpdated(TvmWall wall);
    }

    interface TvmEventLogListener extends PssServerListener {

        void tvmEventLogged(TvmEvent ev);
    }

    interface TvmConnectionStatusListener extends PssServerListener {
        void connectionStatusUpdated(DevAgentConnectionStatus status);
    }

    interface AuditEntryLoggedListener extends PssServerListener {
        /**
         * Entries arrive as a list, so one call may report several audit entries.
         */
        void auditEntriesLogged(List<AuditEntry> entries);
    }

    interface DeviceStreamingListener extends PssServerListener {

        void streamStarted(DeviceController device);

        void streamStopped(DeviceController device);

    }

    /**
     * Escalation has its own start and stop events, apart from streaming.
     */
    interface DeviceEscalationListener extends PssServerListener {

        void escalationStarted(DeviceController device);

        void escalationStopped(DeviceController device);

    }

    interface ComputerAnalysisListener extends PssServerListener {
        void analysisJobAdded(ComputerAnalysisJob job);

        void analysisJobUpdated(ComputerAnalysisJob job);

        void analysisJobDeleted(ComputerAnalysisJob job);
    }

    interface ImportListener extends PssServerListener {
        void importJobAdded(ImportJob job);

        void importJobUpdated(ImportJob job);

        void importJobDeleted(ImportJob job);
    }

    interface ExportListener extends PssServerListener {
        void exportJobAdded(ExportJob job);

        void exportJobUpdated(ExportJob job);

        void exportJobDeleted(ExportJob job);

        /**
         * Separate from exportJobUpdated so that changes to the anonymous access link can be
         * handled on their own.
         */
        void exportAnonymousAccessLinkUpdated(ExportJob ej);
    }

    interface ExportRecordingListener extends PssServerListener {
        void exportRecordingUpdated(ExportRecording recording);
    }

    /**
     * Marker interface for miscellaneous notifications or updates, not specifically related to a particular Controller.
     *
     * @see FilesystemUsageListener
     * @see ServiceStatusListener
     * @see BackupStatusListener
     * @see SystemPowerStateListener
     * @see CryptoKeyStateChangeListener
     */
    interface MiscListener extends PssServerListener {

    }

}
