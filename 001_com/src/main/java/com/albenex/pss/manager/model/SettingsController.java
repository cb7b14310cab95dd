/*
 * Holds the manager's settings, VDS settings and file-space collection as one snapshot object that
 * is replaced whole, so readers on any thread get a consistent view without locking. Reads go
 * through the volatile current field. Most public methods forward to the Settings in that
 * snapshot, and some add licence checks through PssOptionalFeature or derive durations and
 * instants. A writer opens a SettingsUpdateLock or FileSpaceUpdateLock, which takes one shared
 * ReentrantLock, then edits a private copy and persists it itself. It then reports the saved
 * result so a new snapshot is built, and finally closes the lock. Because both lock kinds share
 * that lock, settings and file-space updates never interleave, and each keeps the other's part of
 * the previous snapshot.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisSettings;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.MapSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.mediaserver.BurninTextFormat;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.VideoDownloaderProtection;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides concurrent access to all settings data for the manager
 */
public class SettingsController {

    /**
     * An immutable carrier for all setting data. A new data object is created when this changes.
     */
    private static class ImmutableSettings {
        /**
         * These references are set once in the constructor. An update replaces the whole
         * ImmutableSettings instead of changing them, so a reader holding one instance sees
         * settings, VDS settings and file spaces that belong together.
         */
        final Settings settings;
        final VdsSettings vdsSettings;
        final FileSpaceCollection fileSpaceCollection;
        //extras
        private BurninTextFormat burninFormat;

        public ImmutableSettings(Settings settings, VdsSettings vdsSettings,
                                 FileSpaceCollection fileSpaceCollection) {
            this.settings = settings;
            this.vdsSettings = vdsSettings;
            this.fileSpaceCollection = fileSpaceCollection;
        }

        /**
         * Lazily builds the burn-in text format from this snapshot's timecode track config and
         * caches it, so the conversion runs at most once per snapshot. A settings update creates a
         * new ImmutableSettings whose cache starts empty, so a changed config is picked up. The
         * method is synchronized so concurrent first callers do not both build the format and
         * every caller sees the cached value. When the config is null nothing is cached, null is
         * returned, and the check repeats on later calls.
         */
        public synchronized BurninTextFormat getTimecodeTrackConfig() {
            if (burninFormat == null && settings.getTimecodeTrackConfig() != null) {
                burninFormat = BurninTextFormat.fromConfig(settings.getTimecodeTrackConfig());
            }
            return burninFormat;
        }
    }

    /**
     * A scope holding the update lock while multiple settings updates are made. After all the setting updates
     * have taken place they should be saved and then close should be called. Also see {@link #close()}.
     */
    private abstract class UpdateLock implements AutoCloseable {
        /**
         * Starts true because the constructor has already taken the lock by the time the object
         * exists. close sets it to false so later use through this object fails in checkLocked.
         */
        private boolean locked = true;

        /**
         * Blocks until no other update is in progress. The lock is reentrant, so a thread that
         * already holds it can open a nested update lock, and each one must be closed before the
         * lock is fully released.
         */
        private UpdateLock() {
            updateLock.lock();
        }

        /**
         * Guards the accessors of both subclasses so a closed lock cannot be used to read a copy
         * or publish a new snapshot. It throws an Error, not an Exception, so ordinary catch
         * (Exception) blocks will not swallow it.
         */
        protected void checkLocked() {
            if (!locked)
                throw new Error("upload lock has been released");
        }

        /**
         * Becomes false after close, so a holder can test the state instead of running into the
         * Error from checkLocked.
         */
        public boolean isLocked() {
            return locked;
        }

        /**
         * Releases the update lock.
         */
        @Override
        public void close() {
            // Must run once, on the thread that constructed the lock, because ReentrantLock.unlock
            // throws IllegalMonitorStateException when the calling thread does not hold it.
            // Closing publishes nothing, so changes not passed to a ...Saved method before close
            // are discarded.
            locked = false;
            updateLock.unlock();
        }
    }

    /**
     * Scope for changing the Settings part. It hands out clones through getOld and getNew, and
     * once the caller has persisted its result, newSettingsSaved swaps in a snapshot built from
     * it.
     */
    public class SettingsUpdateLock extends UpdateLock {
        /**
         * The settings copy that is being updated.
         */
        private Settings newSettings;

        public SettingsUpdateLock() {
            super();
        }

        /**
         * @return a copy of the old settings. Modifying this doesn't affect the main settings object.
         */
        public Settings getOld() {
            checkLocked();
            // Makes a fresh clone on every call, so two calls give two independent objects. Only
            // getNew keeps its copy.
            return current.settings.clone();
        }

        /**
         * @return the copy of the settings to modify; the same copy is returned on each call.
         */
        public Settings getNew() {
            checkLocked();
            // The clone is made on first use and then reused, so edits made across several calls
            // build up in one object.
            if (newSettings == null)
                newSettings = current.settings.clone();
            return newSettings;
        }

        /**
         * Makes the saved settings the current ones, applying defaults from the init settings.
         */
        public void newSettingsSaved(Settings settings, InitSettings initSettings) {
            checkLocked();
            // Applies defaults from initSettings to the passed object itself before it is
            // published, so readers never see it without them. The passed settings need not be the
            // copy returned by getNew.
            settings.setDefaults(initSettings);
            // VdsSettings is rebuilt from the saved settings so the two stay in step, while the
            // file-space collection is carried over from the current snapshot. A file-space change
            // cannot be dropped here, because FileSpaceUpdateLock needs the same lock, which this
            // thread holds. The single volatile write publishes the whole new snapshot at once.
            current = new ImmutableSettings(settings, VdsSettings.from(settings, initSettings), current.fileSpaceCollection);
        }
    }

    /**
     * Scope for changing the file-space collection. It works like SettingsUpdateLock but copies
     * through ObjectUtil.serialisedCopy instead of clone.
     */
    public class FileSpaceUpdateLock extends UpdateLock {

        /**
         * A new pending update for file space settings
         */
        private FileSpaceCollection newFsc;

        public FileSpaceUpdateLock() {
            super();
        }

        public FileSpaceCollection getOldFileSpaceCollection() {
            checkLocked();
            // Builds a new serialised copy on every call, so the caller can inspect or alter it
            // without touching the live collection.
            return ObjectUtil.serialisedCopy(current.fileSpaceCollection);
        }

        public FileSpaceCollection getNewFileSpaceCollection() {
            checkLocked();
            // Copied once and then reused, so several edits made through this lock build up in one
            // collection.
            if (newFsc == null)
                newFsc = ObjectUtil.serialisedCopy(current.fileSpaceCollection);
            return newFsc;
        }

        public void newFileSpaceCollectionSaved(FileSpaceCollection updatedFsc) {
            checkLocked();
            // Keeps the settings and VDS settings of the current snapshot and swaps only the
            // collection. As with newSettingsSaved, the shared update lock stops a concurrent
            // settings update from being lost.
            current = new ImmutableSettings(current.settings, current.vdsSettings, updatedFsc);
        }
    }

    /** Guards updates to the settings. */
    private final Lock updateLock;

    /** The current settings. */
    private volatile ImmutableSettings current;


    public SettingsController(Settings settings, VdsSettings vdsSettings, FileSpaceCollection fileSpaceCollection) {
        // The initial snapshot is stored as given. Unlike newSettingsSaved, no defaults are
        // applied here.
        this.current = new ImmutableSettings(settings, vdsSettings, fileSpaceCollection);
        this.updateLock = new ReentrantLock();
    }

    /**
     * Lock the settings for update. This prevents other updates for the duration of the update.
     *
     * @return A lock object held for the update. The user of this should call {@link UpdateLock#close()} after
     * saving any modifications.
     */
    public SettingsUpdateLock lockForUpdate() {
        // Construction blocks until the shared lock is free. Opening it in try-with-resources
        // makes close run even when saving throws.
        return new SettingsUpdateLock();
    }

    /**
     * Takes the same lock as lockForUpdate, so a file-space update waits for any settings update
     * to finish, and the reverse.
     */
    public FileSpaceUpdateLock lockForFileSpaceUpdate() {
        return new FileSpaceUpdateLock();
    }

    /**
     * Returns the live Settings of the current snapshot, not a copy. Changes go through
     * lockForUpdate and getNew.
     */
    public Settings get() {
        return current.settings;
    }

    public FileSpaceCollection getFileSpaceCollection() {
        // Returns the live collection of the current snapshot, not a copy. Changes go through
        // lockForFileSpaceUpdate.
        return current.fileSpaceCollection;
    }

    /**
     * @return all file spaces.
     */
    public List<FileSpace> getFileSpaces() {
        // Copies into a new list, so callers may add or remove entries without affecting the
        // collection. The FileSpace objects in the list are the same instances.
        return new ArrayList<>(current.fileSpaceCollection.getFileSpaces());
    }

    /**
     * @return true if there is at lest one file space for a category, e.g. Footage
     */
    public boolean hasFileSpace(Filesystem.FileSpaceCategory category) {
        return current.fileSpaceCollection.hasFileSpace(category);
    }

    public FileSpace findFirstFileSpace(Filesystem.FileSpaceCategory category) {
        return current.fileSpaceCollection.findFirstFileSpace(category, false);
    }

    //
    // Simple thread-safe forwarders
    //

    public DeletionPolicy getDeletionPolicy() {
        // Each forwarder dereferences current once per call, so its value comes from a single
        // snapshot even while an update is being made.
        return current.settings.getDeletionPolicy();
    }

    public ScheduledReport getIncidentRetentionScheduledReport() {
        return current.settings.getIncidentRetentionScheduledReport();
    }

    public boolean isCentralManager() {
        // Reads the VDS central manager flag, which isVdsMetadataFetchEnabled also depends on.
        return current.settings.isVdsCentralManager();
    }

    public String getVdsSiteIdentifier() {
        return current.settings.getVdsSiteIdentifier();
    }

    public VdsSettings vdsSettings() {
        return current.vdsSettings;
    }

    public String serverWebPublicHostIfAny() {
        // Reads the web server config of the snapshot and returns null when no public address is
        // configured.
        PublicAddressConfig publicAddressConfig = current.settings.getWebServerConfig().getWebPublicAddress();
        if (publicAddressConfig == null)
            return null;
        // The configured address is parsed on each call, and only its host part is returned.
        return publicAddressConfig.parse().host;
    }

    public String getServerIdentifier() {
        // Prefers the public web host and passes the product name from Brand to
        // StringUtil.defaultIfEmpty as the default for when that host is not available.
        return StringUtil.defaultIfEmpty(
                serverWebPublicHostIfAny(),
                Brand.getProductName());
    }

    public boolean serverUseWebSocketFeeds() {
        return current.settings.getServerUseWebSocketFeeds();
    }

    public boolean deviceDiscoveryEnabled() {
        return current.settings.isDeviceDiscoveryEnabled();
    }

    public long downloadThrottleSize() {
        return current.settings.getDownloadThrottleSize();
    }

    public boolean getEnableMothballedDownloads(){
        return current.settings.getEnableMothballedDownloads();
    }

    public boolean getDownloadOldestFilesFirst() {
        return current.settings.getDownloadOldestFilesFirst();
    }

    public Settings.AutoExportMode getAutoFileExportMode() {
        return current.settings.getAutoFileExportMode();
    }

    public boolean isAutoExportAndLicensed() {
        // FILE_EXPORT needs no licence, CLEARANCE_EXPORT and MIDDLEWARE_EXPORT each need their own
        // optional feature, and any other mode gives false. For example, MIDDLEWARE_EXPORT without
        // the middleware export feature returns false. A null mode makes the switch throw
        // NullPointerException instead of reaching default.
        switch (current.settings.getAutoFileExportMode()) {
            case FILE_EXPORT:
                return true;
            case CLEARANCE_EXPORT:
                return PssOptionalFeature.hasClearance();
            case MIDDLEWARE_EXPORT:
                return PssOptionalFeature.hasMiddlewareExport();
            default:
                return false;
        }
    }

    public AutoFileMetadataFile autoFileMetadataFile() {
        return current.settings.getAutoFileMetadataFile();
    }

    /**
     * @return true if clearance is licensed and the clearance export is the auto export mode.
     */
    public boolean isAutoFileClearanceExportEnabledAndLicensed() {
        // The licence check comes first and short-circuits. The == comparison gives false for any
        // other mode, including null.
        return PssOptionalFeature.hasClearance() &&
                current.settings.getAutoFileExportMode() == Settings.AutoExportMode.CLEARANCE_EXPORT;
    }

    /**
     * @return session timeout
     */
    public long getSessionTimeout() {
        return current.settings.getSessionTimeout();
    }

    /**
     * Convenience method for multiplying up session timeout.
     *
     * @return session timeout in milliseconds
     */
    public long getSessionTimeoutMs() {
        return current.settings.getSessionTimeoutMs();
    }

    public Settings.BackupMode getBackupMode() {
        return current.settings.getBackupMode();
    }

    public BackupSettings backupSettings() {
        return current.settings.backupSettings();
    }

    public boolean touchAssignFullBatteryRequired() {
        return current.settings.isTouchAssignFullBatteryRequired();
    }

    public int touchAssignMinChargeTimeMinutes() {
        return current.settings.getTouchAssignMinChargeTimeMinutes();
    }

    public DeviceAssignmentMode getDefaultDeviceAssignmentMode() {
        return current.settings.getDefaultDeviceAssignmentMode();
    }

    public boolean isFirmwareAutoUpgradeEnabled() {
        return current.settings.isFirmwareAutoUpgradeEnabled();
    }

    public boolean isFirmwareVehicleAutoUpgradeEnabled() {
        return current.settings.isFirmwareVehicleAutoUpgradeEnabled();
    }

    public boolean isDcAutoUpgradeEnabled() {
        return current.settings.isDcAutoUpgradeEnabled();
    }

    public int getDcAutoUpgradeWindowStartTime() {
        return current.settings.getDcAutoUpgradeWindowStartTime();
    }

    public int getDcAutoUpgradeWindowEndTime() {
        return current.settings.getDcAutoUpgradeWindowEndTime();
    }

    public boolean isEcAutoUpgradeEnabled() {
        return current.settings.isEcAutoUpgradeEnabled();
    }

    public boolean getFirmwareUseLatestByDefault() {
        return current.settings.getFirmwareUseLatestByDefault();
    }

    public boolean isVdsCongestionWarningEnabled() {
        return current.settings.isVdsCongestionWarningEnabled();
    }

    public int getVdsCongestionTime() {
        return current.settings.getVdsCongestionWarningTimeHours();
    }

    public boolean isVdsAutoCancelEnabled() {
        return current.settings.isVdsAutoCancelEnabled();
    }

    public int getVdsAutoCancelTime() {
        return current.settings.getVdsAutoCancelTimeHours();
    }

    public boolean getVdsShareKeyConfiguration() {
        return current.settings.getVdsShareKeyConfiguration();
    }

    public boolean getVdsReplicateRoles() {
        return current.settings.getVdsReplicateRoles();
    }

    public boolean getVdsReplicateUsers() {
        return current.settings.getVdsReplicateUsers();
    }

    public boolean enableVehicleConfigReplication() {
        // Captures the snapshot once so all four flags come from the same settings even if an
        // update lands meanwhile. All four must be true: the first comes from the init settings
        // and the other three are VDS replication flags.
        Settings c = current.settings;
        return
            c.getInitSettings().getReplicateEstateState() &&
            c.getVdsReplicateDeviceProfiles() &&
            c.getVdsReplicateVehicleNetworkProfiles() &&
            c.getVdsReplicateUsers();
    }

    public boolean getVdsReplicateDeviceProfiles() {
        return current.settings.getVdsReplicateDeviceProfiles();
    }

    public boolean getVdsReplicateWifiProfiles() {
        return current.settings.getVdsReplicateWifiProfiles();
    }

    public boolean getVdsReplicateVehicleNetworkProfiles() {
        return current.settings.getVdsReplicateVehicleNetworkProfiles();
    }

    public boolean getVdsReplicateUserDefinedFields() {
        return current.settings.getVdsReplicateUserDefinedFields();
    }

    public boolean getVdsReplicateVideoDeletionPolicies() {
        return current.settings.getVdsReplicateVideoDeletionPolicies();
    }

    public boolean getVdsReplicateReportDeletionPolicies() {
        return current.settings.getVdsReplicateReportDeletionPolicies();
    }

    public boolean getVdsReplicateExportDeletionPolicies() {
        return current.settings.getVdsReplicateExportDeletionPolicies();
    }

    public boolean getVdsReplicateIncidentDeletionPolicies() {
        return current.settings.getVdsReplicateIncidentDeletionPolicies();
    }

    public boolean getVdsReplicateAuditLogsDeletionPolicies() {
        return current.settings.getVdsReplicateAuditLogsDeletionPolicies();
    }

    public boolean getVdsReplicateDeviceImages() {
        return current.settings.getVdsReplicateDeviceImages();
    }

    public String getWebLoginWarning() {
        return current.settings.getWebLoginWarning();
    }

    public String getWebLoginUserAgreement() {
        return current.settings.getWebLoginUserAgreement();
    }

    public String getUserAgreementTitle() {
        return current.settings.getUserAgreementTitle();
    }

    public String getUserAgreementAcceptanceText() {
        return current.settings.getUserAgreementAcceptanceText();
    }

    public boolean getRequireUserAgreement() {
        return current.settings.getRequireUserAgreement();
    }

    public Date getLastUserAgreementChange() {
        return current.settings.getLastUserAgreementChange();
    }

    public boolean isVdsMetadataFetchEnabled() {
        // Reads both values from one captured snapshot. Fetching is on only when auto-fetch
        // metadata is set and this manager is the VDS central manager.
        Settings s = current.settings;
        return s.getVdsAutoFetchMetadata() && s.isVdsCentralManager();
    }

    public int getReportsAutoDeleteMinAge() {
        return current.settings.getReportsAutoDeleteMinAge();
    }

    public LocalTime getScheduledReportTime() {
        return current.settings.getScheduledReportTime();
    }

    public List<RtspOutput> getRtspOutputs() {
        // Returns a new list on each call, so callers cannot change the settings' list through it.
        return new ArrayList<>(current.settings.getRtspOutputs());
    }

    public List<RtspOutputIp> getRtspOutputIps() {
        return current.settings.getRtspOutputIps();
    }

    public ExportJob.ExportDvdMedia getDefaultDvdMedia() {
        return current.settings.getDefaultDvdMedia();
    }

    public boolean getCanOverrideDvdMedia() {
        return current.settings.getCanOverrideDvdMedia();
    }

    public boolean isRtspServerEnabled() {
        return current.settings.isRtspServerEnabled();
    }

    public boolean isRtspServerEnabledAndLicensed() {
        // Needs both the streaming licence and the setting, whereas isRtspServerEnabled reports
        // only the setting.
        return (PssOptionalFeature.hasStreaming() && current.settings.isRtspServerEnabled());
    }

    public Settings.RtspAuthMode getRtspAuthMode() {
        Settings.RtspAuthMode m = current.settings.getRtspAuthMode();
        // Downgrades the ONVIF auth mode to BASIC when the ONVIF auth feature is not licensed. The
        // stored setting keeps its value, and each call checks the licence again.
        if (m == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH && !PssOptionalFeature.hasOnvifPssAuth())
            m = Settings.RtspAuthMode.BASIC;
        return m;
    }

    public String getRtspServerUser() {
        return current.settings.getRtspServerUser();
    }

    public String getRtspServerPass() {
        return current.settings.getRtspServerPass();
    }

    public Settings.RtspVideoCodec getRtspVideoCodec() {
        return current.settings.getRtspVideoCodec();
    }

    public Settings.RtspAudioCodec getRtspAudioCodec() {
        return current.settings.getRtspAudioCodec();
    }

    public Settings.RtspMultiDeviceMode getRtspMultiDeviceMode() {
        // Without the streaming licence the mode is reported as OFF, whatever is stored.
        return PssOptionalFeature.hasStreaming() ? current.settings.getRtspMultiDeviceMode() : Settings.RtspMultiDeviceMode.OFF;
    }

    public int getRtspPort() {
        return current.settings.getRtspServerPort();
    }

    public boolean isRtspHistoricFootageEnabled() {
        return current.settings.getRtspHistoricFootage();
    }

    public Settings.RtspBlockFillMode getRtspBlockFillMode() {
        return current.settings.getRtspBlockFillMode();
    }

    public Settings.RtspBlockExpansionMode getRtspBlockExpansionMode() {
        return current.settings.getRtspBlockExpansionMode();
    }

    public Settings.RtspChannelAssignmentMode getRtspChannelAssignmentMode() {
        return current.settings.getRtspChannelAssignmentMode();
    }

    public int getRtspMaxBlockLimit() {
        return current.settings.getRtspMaxBlockLimit();
    }

    public int getRtspDelayedDeassignLimitDays() {
        return current.settings.getRtspDelayedDeassignLimitDays();
    }

    public boolean isRtspAutoChannelAssignmentEnabled() {
        return current.settings.isRtspAutoChannelAssignmentEnabled();
    }

    public boolean isRtspBackChannelAudioEnabled() {
        return current.settings.isRtspBackChannelAudioEnabled();
    }

    public Settings.RtspAudioCodec getRtspBackChannelAudioCodec() {
        return current.settings.getRtspBackChannelAudioCodec();
    }

    public boolean getIncidentAutoExportEnabled() {
        return current.settings.getIncidentAutoExportEnabled();
    }

    public ExportProfile getIncidentAutoExportProfile() {
        return current.settings.getIncidentAutoExportProfile();
    }

    public boolean isExportsHardwareAccelerated() {
        return current.settings.isExportsHardwareAccelerated();
    }

    public boolean getUseServerLocaleForLogin() {
        return current.settings.getUseServerLocaleForLogin();
    }

    public String getServerLocale() {
        return current.settings.getServerLocale();
    }

    public String getWgDefaultLocale() {
        return current.settings.getWGDefaultLocale();
    }

    public boolean hasMapSupport() {
        MapSettings s = current.settings.getMapSettings();
        // Maps count as supported only when maps are switched on and a provider other than NONE is
        // set. A null provider also gives false.
        return s.useMaps && s.mapProvider != null && s.mapProvider != MapSettings.MapProvider.NONE;
    }

    public PlayQuality getPlayerQuality() {
        return current.settings.getSafeDefaultPlaybackQuality();
    }

    public boolean getVdsConnectToServer() {
        return current.settings.getVdsConnectToServer();
    }

    public boolean isExternalAppConfigEnabled() {
        return current.settings.isExternalAppConfigEnabled();
    }

    public Settings.VideoDisplayMode getDashboardVideoDisplayMode() {
        return current.settings.getDashboardVideoDisplayMode();
    }

    public VideoFileSortOrder getDashboardVideoOrderByMode() {
        return current.settings.getDashboardVideoOrderByMode();
    }

    public Settings.VideoDisplayMode getSearchVideoDisplayMode() {
        return current.settings.getSearchVideoDisplayMode();
    }

    public VideoFileSortOrder getSearchVideoOrderByMode() {
        return current.settings.getSearchVideoOrderByMode();
    }

    public TwoFactorAuthenticationType getTwoFactorAuthenticationType() {
        return current.settings.getTwoFactorAuthenticationType();
    }

    public boolean getShowQrCodeBootstrapScreen() {
        return current.settings.getShowQrCodeBootstrapScreen();
    }

    public ClearanceServiceAuth getDefaultClearanceServiceAuth() {
        return current.settings.getDefaultClearanceServiceAuth();
    }

    public boolean getVdsSynchroniseSiteClocks() {
        return current.settings.getVdsSynchroniseSiteClocks();
    }

    public boolean getVdsAutoFetchMetadata() {
        return current.settings.getVdsAutoFetchMetadata();
    }

    public Settings.AutoFetchFootageMode getVdsAutoFetchFootage() {
        return current.settings.getVdsAutoFetchFootage();
    }

    public ComputerAnalysisSettings getComputerAnalysisSettings() {
        return current.settings.getComputerAnalysisSettings();
    }

    public String getPublicWebUriOrNull() {
        // Unwraps getPublicWebUri, giving null when no public URI is present.
        return current.settings.getPublicWebUri().orElse(null);
    }

    public Optional<String> getPublicWebUri() {
        return current.settings.getPublicWebUri();
    }

    public String getListenWebUri() {
        // Comes from the VDS settings, which newSettingsSaved rebuilds each time settings are
        // saved.
        return current.vdsSettings.getListenWebUri();
    }

    public Integer getFileSpaceFootageThreshold() {
        return current.settings.getFileSpaceFootageThreshold();
    }

    public Integer getFileSpaceExportThreshold() {
        return current.settings.getFileSpaceExportThreshold();
    }

    public Integer getFileSpaceBackupThreshold() {
        return current.settings.getFileSpaceBackupThreshold();
    }

    public boolean getFileSpaceFootageThresholdEnabled() {
        return current.settings.getFileSpaceFootageThresholdEnabled();
    }

    public boolean getFileSpaceExportThresholdEnabled() {
        return current.settings.getFileSpaceExportThresholdEnabled();
    }

    public boolean getFileSpaceBackupThresholdEnabled() {
        return current.settings.getFileSpaceBackupThresholdEnabled();
    }

    public MapSettingsAdto getMapSettings() {
        // Builds a new API transfer object from the current settings on each call.
        return new MapSettingsAdto(current.settings, false);
    }

    public String getThumbnailExpression(VideoFileMediaType mediaType) {
        // VIDEO and IMAGE share the expression used for OTHER, while AUDIO and PDF have their own.
        // Any constant not listed yields an empty string, and a null media type makes the switch
        // throw NullPointerException.
        switch (mediaType) {
            case VIDEO:
            case IMAGE:
                return current.settings.getThumbnailExpressionOther();
            case AUDIO:
                return current.settings.getThumbnailExpressionAudio();
            case PDF:
                return current.settings.getThumbnailExpressionPdf();
            case OTHER:
                return current.settings.getThumbnailExpressionOther();
            default:
                return "";
        }
    }

    public ThemeConfig getThemeConfig() {
        return current.settings.getThemeConfig();
    }

    @Deprecated
    public OAuth2Settings getoAuth2Settings() {
        return current.settings.getoAuth2Settings();
    }

    public String getDefaultAnonymousLinkEmail() {
        return current.settings.getDefaultAnonymousLinkEmail();
    }

    public int getDefaultAnonymousLinkExpiryTime() {
        return current.settings.getDefaultAnonymousLinkExpiryTime();
    }

    public Integer getPlaybackReasonRequiredSecsSinceRecorded() {
        return current.settings.getPlaybackReasonRequiredSecsSinceRecorded();
    }

    public Instant getPlaybackReasonRequiredRecordingTimeThreshold() {
        // Turns the seconds-since-recorded setting into a cut-off instant. Null means no threshold
        // and returns null. Zero returns the far-future instant at Long.MAX_VALUE milliseconds, so
        // any real timestamp lies before it. Otherwise the result is now minus that many seconds;
        // for example, 3600 gives the moment one hour before the call.
        Integer v = current.settings.getPlaybackReasonRequiredSecsSinceRecorded();
        if (v == null)
            return null;
        if (v == 0)
            return Instant.ofEpochMilli(Long.MAX_VALUE);
        return DateUtil.getInstant().minusSeconds(v);
    }

    public boolean getEscalationRequiresPassword() {
        return current.settings.getElevationRequiresPassword();
    }

    public CCVaultV2Config getCcVaultV2Config() {
        return current.settings.getCcVaultV2Config();
    }

    public CCAwareConfig getCcAwareConfig() {
        return current.settings.getCcAwareConfig();
    }

    public BurninTextFormat getTimecodeTrackConfig() {
        // Goes through the snapshot's cached BurninTextFormat, so repeated calls between updates
        // reuse one conversion.
        return current.getTimecodeTrackConfig();
    }

    public TimecodeTrackConfigAdto getTimecodeTrackConfigAdto() {
        // Returns the raw timecode track config, not the converted format that
        // getTimecodeTrackConfig returns.
        return current.settings.getTimecodeTrackConfig();
    }

    public DevagentConfigurationAdto getStreamingServerConfig() {
        return current.settings.getStreamingServerConfig();
    }

    public RealmsSettings getRealmsSettings() {
        return current.settings.getRealmsSettings();
    }

    public MobileAppSettings getMobileAppSettings() {
        return current.settings.getMobileAppSettings();
    }

    public Duration getCompanionAppUpdateInterval() {
        MobileAppSettings companionAppSettings = getMobileAppSettings();
        // Treats companionAppUpdateInterval as days: it is multiplied by 86400 seconds per day,
        // and the cast to long drops any fraction of a second. For example, 2 gives 172800
        // seconds.
        return Duration.ofSeconds((long)(companionAppSettings.companionAppUpdateInterval * 86400.0));
    }

    public Duration getCompanionAppConfigExpiryInterval() {
        // Adds the expiry interval from the init settings to the update interval. For example, an
        // update interval of 1 day plus an init expiry of 12 hours gives 36 hours.
        return getCompanionAppUpdateInterval().plus(current.settings.getInitSettings().getCompanionAppConfigExpiryInterval());
    }

    public Duration getCompanionAppDeviceUpdateInterval() {
        // Taken straight from the init settings, unlike getCompanionAppUpdateInterval, which comes
        // from the mobile app settings.
        return current.settings.getInitSettings().getCompanionAppDeviceConfigUpdateInterval();
    }

    public Duration getCompanionAppDeviceConfigExpiryInterval() {
        MobileAppSettings companionAppSettings = getMobileAppSettings();
        // Sums the init-settings device update interval and deviceUpdateInterval from the mobile
        // app settings, read as days. For example, a deviceUpdateInterval of 1 adds 86400 seconds.
        return getCompanionAppDeviceUpdateInterval().plusSeconds((long)(companionAppSettings.deviceUpdateInterval * 86400.0));
    }

    public AiRedactionSettings getAiRedactionSettings() {
        return current.settings.getAiRedactionSettings();
    }

    public void setAiRedactionSettings(AiRedactionSettings aiRedactionSettings) {
        current.settings.setAiRedactionSettings(aiRedactionSettings);
    }

    public UserImportSettings getUserImportToolSettings() {
        return current.settings.getUserImportSettings();
    }

    public SelfServiceSettings getSelfServiceSettings() {
        return current.settings.getSelfServiceSettings();
    }

    public EmailProperties getEmailProperties() {
        return current.settings.getEmailProperties();
    }

    public boolean getPartialCharge() {
        return current.settings.getPartialChargeBattery();
    }

    public boolean getShutdownWhenCharged() {
        return current.settings.isShutdownWhenCharged();
    }

    public boolean isDeviceExpectConnectivityOnCharger() {
        return current.settings.isDeviceExpectConnectivityOnCharger();
    }

    public int getDeviceConnectionLossRestartTime() {
        return current.settings.getDeviceConnectionLossRestartTime();
    }

    public MapSettings.MapProvider getMapsProvider() {
        return current.settings.getMapSettings().mapProvider;
    }

    public MapSettings.MapProvider getMapsLookupProvider() {
        return current.settings.getMapSettings().mapLookupProvider;
    }

    public AutoIncidentCreationSettings getAutoIncidentCreationSettings() {
        return current.settings.getAutoIncidentCreationSettings();
    }

    public VideoDownloaderProtection getVideoDownloaderProtection() {
        return current.settings.getVideoDownloaderProtection();
    }

    public AntivirusPolicySettings getAntivirusPolicySettings() {
        return current.settings.getAntivirusPolicySettings();
    }

    public ImportExportConfig getImportExportConfig() {
        return current.settings.getImportExportConfig();
    }

    public Integer getElevationPrivilegeTimeout() {
        return current.settings.getElevationTimeoutMinutes();
    }

    public boolean isShiftLongFieldTrips() {
        return current.settings.isShiftLongFieldTrips();
    }

    public int getMaxShiftTimeMinutes() {
        return current.settings.getMaxShiftTimeMinutes();
    }

    public int getVideosScheduledDeletedInSecs() {
        return current.settings.getVideosScheduledDeletedInSecs();
    }

    public String getBluetoothMacAddressRange() {
        return current.settings.getBluetoothMacAddressRange();
    }

    public GridCoreSettings getGridCoreSettings() {
        return current.settings.getGridCoreSettings();
    }

    public PreviewFeatureSettings getPreviewFeaturesSettings() {
        return current.settings.getPreviewFeatureSettings();
    }

    public LoginByEmailSettings getLoginByEmailSettings() {
        return current.settings.getLoginByEmailSettings();
    }

    public boolean getGroupIncidentClipsByRecording() {
        return current.settings.getGroupIncidentClipsByRecording();
    }

    public String getIncidentLabelField() {
        return current.settings.getIncidentLabelField();
    }

    public boolean isDeviceFootageSigningEnabled() {
        return current.settings.isDeviceFootageSigningEnabled();
    }

    public boolean isDeviceMaintenanceDockedEnabled() {
        return current.settings.isDeviceMaintenanceDockedEnabled();
    }

    public boolean isDeviceScheduledMaintenanceEnabled() {
        return current.settings.isDeviceScheduledMaintenanceEnabled();
    }

    public int getDeviceScheduledMaintenanceHour() {
        return current.settings.getDeviceScheduledMaintenanceHour();
    }

    public ApiKeySettings getApiKeySettings() {
        return current.settings.getApiKeySettings();
    }

    public boolean isFipsEnabledAndLicenced() {
        // FIPS counts as on only when the setting is enabled and the FIPS feature is licensed.
        return current.settings.getEnabledFips() && PssOptionalFeature.hasFips();
    }

    public String getVehicleAdminPasswordEncrypted() {
        return current.settings.getDeviceSecurityAdminPasswordEncrypted();
    }

    public UUID getAgencyId() {
        return current.settings.getAgencyId();
    }

    public String getDefaultOwnerUsername() {
        return current.settings.getDefaultOwnerUsername();
    }

    public UsbTransferConfig getUsbTransferConfig() {
        return current.settings.getUsbTransferConfig();
    }

    public WatermarkSettings getWatermarkSettings() {
        return current.settings.getWatermarkSettings();
    }

    public ThumbnailWatermarkSettings getThumbnailWatermarkSettings() {
        return current.settings.getThumbnailWatermarkSettings();
    }

    public String getParGroupKeyEncrypted() {
        return current.settings.getParGroupKeyEncrypted();
    }

    public VmaSecurityConfig getVmaSecurityConfig() {
        return current.settings.getVmaSecurityConfig();
    }

    public RfidSettings getRfidSettings() {
        return current.settings.getRfidSettings();
    }

    public MsiPortalSettings getMsiPortalSettings() {
        return current.settings.getMsiPortalSettings();
    }

    public PendoAnalyticsSettings getPendoAnalyticsSettings() {
        return current.settings.getPendoAnalyticsSettings();
    }

    public AnalyticsEnrolmentState getPendoAnalyticsSiteEnrolmentState() {
        return current.settings.getPendoAnalyticsSiteEnrolmentState();
    }

    public boolean canDownloadReportAsZip() {
        return current.settings.isReportsDownloadAsZip();
    }

    public boolean canDownloadReportAsCsv() {
        return current.settings.isReportsDownloadAsCsv();
    }

    public String getOffloadDefaultsIdentifier() {
        // Reads offloadDefaultsIdentifier directly from the dock controller settings of the
        // current snapshot.
        return current.settings.getDockControllerSettings().offloadDefaultsIdentifier;
    }
}
