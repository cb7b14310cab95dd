/*
 * Defines the payloads of events pushed to a client feed: an abstract base type and one static
 * nested subclass per event kind, each exposing public fields that its constructor fills. Many
 * list events carry the changed objects in one list and the ids of deleted ones in a second, so a
 * consumer can apply them as updates plus removals. Several constructors store null in place of an
 * empty list or a false flag. ServerState does the most work, folding a licence expiry state into
 * warning levels, an expiry date and breach flags, while most other kinds copy their arguments as
 * given.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.licence.GlobalLicenceRestartState;
import com.albenex.pss.manager.webserver.api.DeviceImageAttachmentUploadResult;
import com.albenex.pss.manager.webserver.api.DeviceImagesResource;
import com.albenex.pss.manager.webserver.api.MediaCookieEventSetup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.util.CollectionUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Declares no members of its own; it is the shared type of every event kind here and the bound of
 * FeedEventSetAdto's type parameter.
 */
public abstract class FeedEventAdto {
    /**
     * Has no fields, so an instance conveys only its own type.
     */
    public static class Empty extends FeedEventAdto {
    }

    public static class CvmConnectionStatus extends FeedEventAdto {
        public SiteConnectionStatusAdto cvmConnectionStatus;

        public CvmConnectionStatus(SiteConnectionStatusAdto cvmConnectionStatus) {
            this.cvmConnectionStatus = cvmConnectionStatus;
        }
    }

    public static class AgentCommands extends FeedEventAdto {
        public List<ExternalAgentCommandAdto> agentCommands;

        /**
         * Leaves agentCommands null; being protected, it is reachable only from this package and
         * from subclasses.
         */
        protected AgentCommands() {
        }

        public AgentCommands(List<ExternalAgentCommandAdto> agentCommands) {
            this.agentCommands = agentCommands;
        }
    }

    public static class SiteExports extends FeedEventAdto {
        public List<VdsSiteExportAdto> siteExports;
        /**
         * Holds only ids of removed site exports, kept apart from siteExports, which carries full
         * objects.
         */
        public List<Long> deletedSiteExports;

        public SiteExports(List<VdsSiteExportAdto> siteExports, List<Long> deletedSiteExports) {
            this.siteExports = siteExports;
            this.deletedSiteExports = deletedSiteExports;
        }
    }

    public static class VdsSites extends FeedEventAdto {
        public List<VdsSiteAccountAdto> sites;
        /**
         * Removed sites are sent as ids only, while sites carries the full objects.
         */
        public List<Long> deletedSites;

        public VdsSites(List<VdsSiteAccountAdto> sites, List<Long> deletedSites) {
            this.sites = sites;
            this.deletedSites = deletedSites;
        }
    }

    public static class ScheduledReports extends FeedEventAdto {
        public List<ScheduledReportAdto> scheduledReports;
        public List<Long> deletedScheduledReports;

        public ScheduledReports(List<ScheduledReportAdto> scheduledReports, List<Long> deletedScheduledReports) {
            this.scheduledReports = scheduledReports;
            this.deletedScheduledReports = deletedScheduledReports;
        }
    }

    /**
     * Snapshot of server and licence status whose licence fields are derived in the constructor
     * rather than copied one to one.
     */
    public static class ServerState extends FeedEventAdto {
        public boolean serverIsFrozen;
        /**
         * Kept boxed, so a null passed in stays null instead of being forced to true or false.
         */
        public Boolean cvmConnectionOk;
        /**
         * Level that applies already, taken from the invalid and expired flags; licenceWarningSoon
         * instead reflects a pending warning state.
         */
        public LicenceWarning licenceWarningNow;
        public LicenceWarning licenceWarningSoon;
        /**
         * Set only for the three pending-warning states handled in the constructor; otherwise it
         * stays null.
         */
        public Date expiryDate;
        public GlobalLicenceRestartState licenceRestart;
        public boolean gridRestartRequired;
        /**
         * Each breach field is either true or null, never false, because the constructor routes
         * every one through trueOrNull.
         */
        public Boolean objectStorageBreach;
        public Boolean centralManagerBreach;
        public Boolean streamingBreach;
        public Boolean clearanceExportBreach;
        public Boolean deviceCountBreach;
        public Boolean compAnalysisBreach;
        public Boolean middlewareExportBreach;
        public String healthMessage;
        public int healthResult;

        public enum LicenceWarning {
            /**
             * NONE serves both levels when nothing applies; INVALID and EXPIRED can appear in
             * either level, but CVM_CONNECT is produced only as a pending level.
             */
            NONE, INVALID, EXPIRED, CVM_CONNECT
        }

        /**
         * gls and gls.expiryState must not be null, since gls is read without a check and a switch
         * on a null enum throws; the other arguments are stored as given.
         */
        public ServerState(boolean serverIsFrozen, Boolean cvmConnectionOk, GlobalLicenceExpiryState gls, String healthMessage, int healthResult, boolean gridRestartRequired) {
            this.serverIsFrozen = serverIsFrozen;
            this.cvmConnectionOk = cvmConnectionOk;
            // For example PENDING_EXPIRY_WARN gives licenceWarningSoon EXPIRED and copies
            // gls.pendingExpiryDate into expiryDate, while any state not listed gives NONE and
            // leaves expiryDate null.
            switch (gls.expiryState) {
                case INVALIDITY_GRACE_PERIOD_WARN:
                    this.licenceWarningSoon = LicenceWarning.INVALID;
                    this.expiryDate = gls.pendingExpiryDate;
                    break;
                case PENDING_EXPIRY_WARN:
                    this.licenceWarningSoon = LicenceWarning.EXPIRED;
                    this.expiryDate = gls.pendingExpiryDate;
                    break;
                case CVM_VALIDITY_EXPIRY_WARN:
                    this.licenceWarningSoon = LicenceWarning.CVM_CONNECT;
                    this.expiryDate = gls.pendingExpiryDate;
                    break;
                default:
                    this.licenceWarningSoon = LicenceWarning.NONE;
                    break;
            }
            // The invalid flag is tested first, so a licence flagged both invalid and expired
            // reports INVALID as its current level.
            if (gls.invalidLicence) {
                licenceWarningNow = LicenceWarning.INVALID;
            } else if (gls.expiredLicence) {
                licenceWarningNow = LicenceWarning.EXPIRED;
            } else {
                licenceWarningNow = LicenceWarning.NONE;
            }

            this.licenceRestart = gls.restartState;
            this.gridRestartRequired = gridRestartRequired;

            // Example: gls.deviceCountBreach false and gls.compAnalysisBreach true give
            // deviceCountBreach null and compAnalysisBreach true.
            this.objectStorageBreach = trueOrNull(gls.objectStorageBreach);
            this.centralManagerBreach = trueOrNull(gls.centralManagerBreach);
            this.streamingBreach = trueOrNull(gls.streamingBreach);
            this.clearanceExportBreach = trueOrNull(gls.clearanceExportBreach);
            this.deviceCountBreach = trueOrNull(gls.deviceCountBreach);
            this.compAnalysisBreach = trueOrNull(gls.compAnalysisBreach);
            this.middlewareExportBreach = trueOrNull(gls.middlewareExportBreach);

            this.healthMessage = healthMessage;
            this.healthResult = healthResult;
        }

        /**
         * Turns false into null so that only true values are carried.
         */
        private static Boolean trueOrNull(boolean b) {
            // With null as one operand the conditional has type Boolean, so false yields a null
            // reference and no unboxing takes place.
            return b ? true : null;
        }
    }

    public static class Reports extends FeedEventAdto {
        public List<ReportJobAdto> reports;
        public List<Long> deletedReports;

        public Reports(List<ReportJobAdto> reports, List<Long> deletedReports) {
            this.reports = reports;
            this.deletedReports = deletedReports;
        }
    }

    public static class UsersUpdated extends FeedEventAdto {
        /**
         * Defaults to true and nothing here changes it; the event carries no user data, only this
         * signal.
         */
        public boolean userListChanged = true;
    }

    public static class Thumbnail extends FeedEventAdto {
        /**
         * Holds the event string form of the cookie setup, not the setup object.
         */
        public String mediaCookieSetup;
        public List<ThumbnailUpdateEventAdto> thumbnailUpdates;

        /**
         * cookieSetup must not be null because toEventString is called on it; the single update is
         * handed to CollectionUtil.list to fill thumbnailUpdates.
         */
        public Thumbnail(ThumbnailUpdateEventAdto thumbnailUpdate, MediaCookieEventSetup cookieSetup) {
            this.thumbnailUpdates = CollectionUtil.list(thumbnailUpdate);
            mediaCookieSetup = cookieSetup.toEventString();
        }
    }

    public static class LiveStats extends FeedEventAdto {
        public LiveStatsReportAdto liveStats;

        public LiveStats(LiveStatsReportAdto liveStats) {
            this.liveStats = liveStats;
        }
    }

    public static class DetailedDevice extends FeedEventAdto {
        public DeviceAdto device;

        public DetailedDevice(DeviceAdto device) {
            this.device = device;
        }
    }

    public static class Devices extends FeedEventAdto {
        public List<DeviceAdto> deviceStatuses;
        /**
         * Device deletions are keyed by String ids, unlike the Long ids used by most other
         * deletion lists here.
         */
        public List<String> deletedDeviceStatuses;

        public Devices(List<DeviceAdto> deviceStatuses, List<String> deletedDeviceStatuses) {
            this.deviceStatuses = deviceStatuses;
            this.deletedDeviceStatuses = deletedDeviceStatuses;
        }
    }

    public static class DockControllers extends FeedEventAdto {
        public List<DockControllerAdto> dockControllers;
        public List<String> deletedDockControllers;

        public DockControllers(List<DockControllerAdto> dockControllers, List<String> deletedDockControllers) {
            this.dockControllers = dockControllers;
            this.deletedDockControllers = deletedDockControllers;
        }
    }

    public static class DetailedDockController extends FeedEventAdto {
        public DockControllerAdto dockController;
        /**
         * Boxed so that the constructor can store null instead of false.
         */
        public Boolean deleted;

        public DetailedDockController(DockControllerAdto dockController, boolean deleted) {
            this.dockController = dockController;
            // A false argument becomes null, so deleted is either true or null.
            this.deleted = deleted ? true : null;
        }
    }


    /**
     * All five fields are final and set once, and equals and hashCode both cover all five, so two
     * selections with the same device, device lists and choices compare equal.
     */
    public static class DeviceAvStreamSelection extends FeedEventAdto {
        final public String did;
        final public List<ExternalAgentDeviceCameraAdto> cameras;
        final public String selectedCamera;
        final public List<ExternalAgentDeviceMicrophoneAdto> mics;
        final public String selectedMic;

        public DeviceAvStreamSelection(String did,
                                       List<ExternalAgentDeviceCameraAdto> cameras,
                                       String selectedCamera,
                                       List<ExternalAgentDeviceMicrophoneAdto> mics,
                                       String selectedMic) {
            this.did = did;
            // The lists are stored by reference as passed in; final fixes the reference, not the
            // list contents.
            this.cameras = cameras;
            this.selectedCamera = selectedCamera;
            this.mics = mics;
            this.selectedMic = selectedMic;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses getClass rather than instanceof, so an instance of a subclass never equals an
            // instance of this class.
            if (o == null || getClass() != o.getClass()) return false;
            DeviceAvStreamSelection that = (DeviceAvStreamSelection) o;
            // Objects.equals tolerates null on either side, and the lists are compared through
            // their own equals, element by element for standard List implementations.
            return Objects.equals(did, that.did) && Objects.equals(cameras, that.cameras) && Objects.equals(selectedCamera, that.selectedCamera) && Objects.equals(mics, that.mics) && Objects.equals(selectedMic, that.selectedMic);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, which keeps the two consistent for
            // hash-based collections.
            return Objects.hash(did, cameras, selectedCamera, mics, selectedMic);
        }
    }


    public static class Videos extends FeedEventAdto {
        public String mediaCookieSetup;
        public List<VideoFileAdto> videoFiles;
        public Map<Long, VdsSiteExportAdto> siteFootageExports;
        public List<Long> deletedVideoFiles;
        public Boolean moreVideoFilesAvailable;
        public FileVerificationStateAdto verificationState;
        public TimestampVerificationStateAdto timestampVerificationState;

        /**
         * Every argument is stored as given except the cookie setup, which is turned into its
         * event string and so must not be null; moreVideoFilesAvailable is boxed and may stay
         * null.
         */
        public Videos(List<VideoFileAdto> videoFiles, Map<Long, VdsSiteExportAdto> siteFootageExports, List<Long> deletedVideoFiles, Boolean moreVideoFilesAvailable, FileVerificationStateAdto verificationState, MediaCookieEventSetup cookieSetup, TimestampVerificationStateAdto timestampVerificationState) {
            this.videoFiles = videoFiles;
            this.siteFootageExports = siteFootageExports;
            this.deletedVideoFiles = deletedVideoFiles;
            this.moreVideoFilesAvailable = moreVideoFilesAvailable;
            this.verificationState = verificationState;
            this.mediaCookieSetup = cookieSetup.toEventString();
            this.timestampVerificationState = timestampVerificationState;
        }
    }

    public static class DetailedExport extends FeedEventAdto {
        public ExportAdto export;

        public DetailedExport(ExportAdto export) {
            this.export = export;
        }
    }

    public static class ExportList extends FeedEventAdto {
        public List<ExportAdto> exports;
        public List<Long> deletedExports;
        public Integer totalCount;

        public ExportList(List<ExportAdto> exports, List<Long> deletedExports, Integer totalCount) {
            // Empty lists become null, and the lists must not be null since isEmpty is called on
            // them; for example exports empty and deletedExports [7] give exports null and
            // deletedExports [7].
            this.exports = exports.isEmpty() ? null : exports;
            this.deletedExports = deletedExports.isEmpty() ? null : deletedExports;
            // Boxed and stored as given, so it may be null.
            this.totalCount = totalCount;
        }
    }

    public static class DetailedExportRecording extends FeedEventAdto {
        public ExportRecordingAdto exportRecording;

        public DetailedExportRecording(ExportRecordingAdto exportRecording) {
            this.exportRecording = exportRecording;
        }
    }

    public static class ExportRecordingList extends FeedEventAdto {
        public List<ExportRecordingAdto> exportRecordings;
        public List<Long> deletedExportRecordings;
        public Integer totalCount;

        public ExportRecordingList(List<ExportRecordingAdto> exportRecordings, List<Long> deletedExportRecordings, Integer totalCount) {
            // Same rule as ExportList: empty lists are stored as null, and a null list would throw
            // from isEmpty.
            this.exportRecordings = exportRecordings.isEmpty() ? null : exportRecordings;
            this.deletedExportRecordings = deletedExportRecordings.isEmpty() ? null : deletedExportRecordings;
            this.totalCount = totalCount;
        }
    }

    public static class UserImportExecutionStatus extends FeedEventAdto {
        public UserImportStatusAdto userImportStatus;

        public UserImportExecutionStatus(UserImportStatusAdto userImportStatus) {
            this.userImportStatus = userImportStatus;
        }
    }

    public static class DeviceImageUpload extends FeedEventAdto {
        public DeviceImagesResource.DeviceImageUploadStatus deviceImageUploadStatus;
        public DeviceImageAttachmentUploadResult deviceImageUploadResult;

        public DeviceImageUpload(DeviceImagesResource.DeviceImageUploadStatus deviceImageUploadStatus, DeviceImageAttachmentUploadResult deviceImageUploadResult) {
            this.deviceImageUploadStatus = deviceImageUploadStatus;
            this.deviceImageUploadResult = deviceImageUploadResult;
        }
    }

    public static class BackupStatus extends FeedEventAdto {
        public BackupStatusAdto backupStatus;

        public BackupStatus(BackupStatusAdto backupStatus) {
            this.backupStatus = backupStatus;
        }
    }

    public static class AppWarningCount extends FeedEventAdto {
        /**
         * Carries a count only, without any warning objects.
         */
        public int appWarningCount;

        public AppWarningCount(int appWarningCount) {
            this.appWarningCount = appWarningCount;
        }
    }

    public static class AppWarnings extends FeedEventAdto {
        public List<AppWarningAdto> appWarnings;
        public List<Long> deletedAppWarnings;

        public AppWarnings(List<AppWarningAdto> appWarnings, List<Long> deletedAppWarnings) {
            // Both lists are stored as null when empty, and neither argument may be null.
            this.appWarnings = appWarnings.isEmpty() ? null : appWarnings;
            this.deletedAppWarnings = deletedAppWarnings.isEmpty() ? null : deletedAppWarnings;
        }
    }

    public static class NotificationStatus extends FeedEventAdto {
        public NotificationAdto notificationStatus;

        public NotificationStatus(NotificationAdto notificationStatus) {
            this.notificationStatus = notificationStatus;
        }
    }

    public static class DetailedRedactionProject extends FeedEventAdto {
        public RedactionProjectAdto redactionProject;

        public DetailedRedactionProject(RedactionProjectAdto redactionProject) {
            this.redactionProject = redactionProject;
        }
    }

    public static class RedactionProjects extends FeedEventAdto {
        public List<RedactionProjectAdto> redactionProjects;
        public List<Long> deletedRedactionProjects;

        public RedactionProjects(List<RedactionProjectAdto> redactionProjects, List<Long> deletedRedactionProjects) {
            // Unlike the export, import and analysis lists, these two lists are stored as given,
            // empty or not.
            this.redactionProjects = redactionProjects;
            this.deletedRedactionProjects = deletedRedactionProjects;
        }
    }

    public static class PlatformChangeStatus extends FeedEventAdto {
        public PlatformChangeReportAdto platformChangeStatus;

        public PlatformChangeStatus(PlatformChangeReportAdto report) {
            platformChangeStatus = report;
        }
    }

    public static class DetailedCompAnalysis extends FeedEventAdto {
        public ComputerAnalysisAdto compAnalysis;

        public DetailedCompAnalysis(ComputerAnalysisAdto analysis) {
            compAnalysis = analysis;
        }
    }

    public static class CompAnalysisList extends FeedEventAdto {
        public List<ComputerAnalysisAdto> compAnalyses;
        public List<Long> deletedCompAnalyses;

        public CompAnalysisList(List<ComputerAnalysisAdto> analyses, List<Long> deleted) {
            // Empty lists are stored as null; a null argument would throw from isEmpty.
            this.compAnalyses = analyses.isEmpty() ? null : analyses;
            this.deletedCompAnalyses = deleted.isEmpty() ? null : deleted;
        }
    }

    public static class ReadyCompAnalysisCount extends FeedEventAdto {
        public int readyAnalysisCount;

        public ReadyCompAnalysisCount(int readyAnalysisCount) {
            this.readyAnalysisCount = readyAnalysisCount;
        }
    }

    public static class VideoAvailable extends FeedEventAdto {
        /**
         * Defaults to true and is never changed here; the event carries no other data.
         */
        public boolean available = true;
    }

    public static class DetailedImport extends FeedEventAdto {
        public ImportAdto assetImport;

        public DetailedImport(ImportAdto assetImport) {
            this.assetImport = assetImport;
        }
    }

    public static class ImportList extends FeedEventAdto {
        public List<ImportAdto> assetImports;
        public Integer totalCount;
        public List<Long> deletedImports;

        public ImportList(List<ImportAdto> assetImports, List<Long> deletedImports, Integer totalCount) {
            // Empty lists become null; note totalCount is the last argument even though it is
            // declared before deletedImports.
            this.assetImports = assetImports.isEmpty() ? null : assetImports;
            this.deletedImports = deletedImports.isEmpty() ? null : deletedImports;
            this.totalCount = totalCount;
        }
    }

    public static class ReadyImportCount extends FeedEventAdto {
        public int readyImportCount;

        public ReadyImportCount(int readyImportCount) {
            this.readyImportCount = readyImportCount;
        }
    }

    public static class TvmWall extends FeedEventAdto {
        public TvmWallAdto tvmWall;

        public TvmWall(TvmWallAdto wall) {
            this.tvmWall = wall;
        }
    }

    public static class TvmWalls extends FeedEventAdto {
        public List<TvmWallAdto> tvmWalls;
        /**
         * TV wall deletions are keyed by String ids.
         */
        public List<String> deletedTvmWalls;

        public TvmWalls(List<TvmWallAdto> walls, List<String> deletedWalls) {
            this.tvmWalls = walls;
            this.deletedTvmWalls = deletedWalls;
        }

    }

    public static class TvmEvents extends FeedEventAdto {
        public List<TvmEventAdto> tvmEvents;

        /**
         * Carries the events list alone, with no deletion list, stored as given.
         */
        public TvmEvents(List<TvmEventAdto> events) {
            this.tvmEvents = events;
        }
    }

    public static class AuditLogs extends FeedEventAdto {
        public List<AuditLogAdto> auditEntries;

        /**
         * The list is stored as given, with no conversion of an empty list to null.
         */
        public AuditLogs(List<AuditLogAdto> auditEntries) {
            this.auditEntries = auditEntries;
        }

    }
}
