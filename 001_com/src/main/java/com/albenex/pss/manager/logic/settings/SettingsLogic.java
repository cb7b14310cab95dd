/*
 * Applies changes to the shared settings held by a SettingsController and tells the rest of the
 * server what changed. A caller takes an update lock, edits its new copy, and passes it to
 * updateSettings. That method audits the difference, compares old against new field by field into
 * a ConfigChangeInfo, lets some update calls on the old copy report their own changes, then saves
 * and commits the new copy. Only after the commit does it hand the new copy back to the lock, fire
 * a configuration change event and run follow-up actions. Two other entry points reload settings
 * or file spaces from the database after the grid core changed them, without writing anything. Two
 * getters decrypt stored secrets through the certificate logic's encryptor.
 */
package com.albenex.pss.manager.logic.settings;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.grid.dto.ConfigChangeMsg;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PssServerSessionImpl;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.validation.UpdateReport;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.function.Consumer;

import org.hibernate.Hibernate;

public class SettingsLogic extends BaseLogic
{
    private static final Log LOG = Log.makeLog();
    /**
     * Set by initController and null until then; the Consumer overload, both grid-core reloads and
     * both decrypting getters dereference it.
     */
    private SettingsController settings;

    public SettingsLogic(Logic logic, PssServerListenerSet listeners)
    {
        super(logic, listeners);
    }

    /**
     * Must run before any method that reads the controller; it only replaces the reference, so a
     * second call points all later calls at the new controller.
     */
    public void initController(SettingsController settings)
    {
        this.settings = settings;
    }

    @Override
    public SettingsController getSettings()
    {
        return settings;
    }

    /**
     * Entry point for a caller that already holds an update lock: the lock's old and new copies
     * are audited, then compared and saved by the private overload, and finally permissions are
     * recomputed from the new copy. The returned report starts as OK, and the private overload
     * only marks whether a change event fired. The lock is not closed here, so releasing it stays
     * with the caller.
     */
    public SettingsValidator.SettingsUpdateReport updateSettings(SettingsController.SettingsUpdateLock newSettings, AuditSession auditSession)
    {
        // These preconditions are only checked when the JVM runs with assertions enabled;
        // otherwise a null or unlocked argument goes on into the code below unchecked.
        assert newSettings != null;
        assert newSettings.isLocked();
        SettingsValidator.SettingsUpdateReport report = new SettingsValidator.SettingsUpdateReport();
        report.result = UpdateReport.UpdateResult.OK;
        try
        {
            // Runs before anything is saved, while the old copy still holds the previous values.
            // Outside JUnit runs any Throwable from auditing is swallowed, so the update proceeds
            // without an audit record; inside JUnit it is rethrown so tests see the failure.
            logic.auditLogic().auditDifference(newSettings.getOld(), newSettings.getNew(), auditSession);
        }
        catch (Throwable t)
        {
            if (OsUtil.RUNNING_IN_JUNIT)
            {
                throw t;
            }
        }
        updateSettings(report, newSettings, auditSession);

        // Without licence logic, permissions are not recomputed from the new settings.
        if (logic.licenceLogic() != null)
        {
            PssPermissions.updateForSettings(newSettings.getNew());
        }
        return report;
    }

    /**
     * Convenience overload: it takes the update lock from the controller, lets the consumer edit
     * the new copy, then runs the full update. The try-with-resources block releases the lock
     * after the update returns, and also when the consumer or the update throws.
     */
    public SettingsValidator.SettingsUpdateReport updateSettings(Consumer<Settings> settingsUpdater, AuditSession auditSession)
    {
        try (SettingsController.SettingsUpdateLock lock = settings.lockForUpdate())
        {
            settingsUpdater.accept(lock.getNew());
            return updateSettings(lock, auditSession);
        }
    }

    /**
     * When a config change has been made on PSX Grid Core we need to update settings in PSS Manager
     * without writing settings to the database
     */
    public void settingsUpdatedOnGridCore(ConfigChangeMsg msg)
    {
        // Takes the same update lock as local edits but a read-only context, because nothing is
        // written back. The freshly read Settings is handed to the lock through the same
        // newSettingsSaved call that the local save path uses after its commit.
        try (
                SettingsController.SettingsUpdateLock lockedSettings = settings.lockForUpdate();
                PssHibernateThreadContext ctxt = getReadOnlyContext()
        )
        {
            LOG.info("Settings updated on grid core - Reloading settings object");
            Settings newSettings = ctxt.db.settings.get(logic.getInitSettings(), logic.getSite());
            lockedSettings.newSettingsSaved(newSettings, logic.getInitSettings());

            ConfigChangeInfo changes = new ConfigChangeInfo();
            // Only changes that need to be processed in the manager need to be added here.
            changes.timecodeTrackConfigChanged = msg.timecodeTrackConfigChanged;
            changes.vdsServerSettingsUpdated = msg.vdsServerSettingsUpdated;
            changes.themeResourcesChanged = msg.themeResourcesChanged;
            changes.customFieldsUpdated = msg.customFieldsUpdated;
            changes.fipsConfigChanged = msg.fipsConfigChanged;
            changes.ccVaultV2ConfigUpdated = msg.ccVaultV2ConfigUpdated;
            changes.emailPropertiesConfigChanged = msg.emailPropertiesConfigChanged;

            // Field sets are rebuilt before the event fires, so listeners reacting to
            // customFieldsUpdated run after the rebuild.
            if (msg.customFieldsUpdated)
            {
                logic.customFieldsLogic().rebuildFieldSets();
            }

            // Fires directly on listeners rather than through logic.fireConfigurationChanged as a
            // local save does. The event carries only the seven flags copied above, with all
            // others left at their ConfigChangeInfo defaults, and it fires even when every copied
            // flag is false.
            listeners.fireConfigurationChanged(changes);
        }
    }

    /**
     * When a Filespace config change has been made on PSX Grid Core we need to update filespaces in PSS Manager
     * without writing FSs to the database
     */
    public void fsConfigUpdatedOnGridCore()
    {
        // Mirrors settingsUpdatedOnGridCore for file spaces: under the file-space lock it reads
        // every file space, keeps only those this server can access, installs them as a new
        // collection and passes the same filtered list to file storage.
        try (
                SettingsController.FileSpaceUpdateLock lockedSettings = settings.lockForFileSpaceUpdate();
                PssHibernateThreadContext ctxt = getReadOnlyContext()
        )
        {
            LOG.info("FS Settings updated on grid core - Reloading filespaces");
            // Stream.toList gives an unmodifiable list, and that one list object is shared by the
            // new collection and the file storage update.
            List<FileSpace> fileSpaces = ctxt.db.fileSpaces
                    .findAll()
                    .stream()
                    .filter(logic::isFileSpaceAccessibleToThisServer)
                    .toList();
            lockedSettings.newFileSpaceCollectionSaved(new FileSpaceCollection(fileSpaces));
            logic.fileStorageLogic().updateSettings(fileSpaces);
        }
    }

    public String getVehicleAdminPassword()
            throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException,
            EncryptionKeyException
    {
        // Decrypts the stored ciphertext with the certificate logic's encryptor on every call; any
        // of the four declared exceptions reaches the caller unchanged.
        String password = getSettings().getVehicleAdminPasswordEncrypted();
        return logic.certificateLogic().getEncryptor().decrypt(password);
    }

    /**
     * Shared core of both public update overloads. Everything before the database block works in
     * memory on the lock's two copies. The save, the deletion-policy audit and the commit happen
     * inside one context; only after that succeeds is the lock told, the change event fired and
     * the follow-up actions run. If the save or the commit throws, none of the later steps happen.
     */
    private void updateSettings(SettingsValidator.SettingsUpdateReport report, SettingsController.SettingsUpdateLock updateLock, AuditSession auditSession)
    {
        Settings oldSettings = updateLock.getOld();
        Settings newSettings = updateLock.getNew();

        ConfigChangeInfo
                changes =
                new ConfigChangeInfo();  // summary of changes, used to decide what actions to perform

        // Has the deletion policy changed (and if so, what effect)
        String deletionPolicySummary = null;
        // Each deletion policy part is compared through its own matcher method, giving one flag
        // per part.
        boolean footageDeletionPolicyChanged = !oldSettings.getDeletionPolicy()
                .matchesFootagePolicy(newSettings.getDeletionPolicy());
        boolean exportsDeletionPolicyChanged = !oldSettings.getDeletionPolicy()
                .matchesExportsPolicy(newSettings.getDeletionPolicy());
        boolean incidentsDeletionPolicyChanged = !oldSettings.getDeletionPolicy()
                .matchesIncidentsPolicy(newSettings.getDeletionPolicy());
        // Dashboard deletion timing is tracked apart from the DeletionPolicy object but feeds the
        // same footage flag below.
        boolean
                dashboardFootageDeletionDaysChanged =
                oldSettings.getVideosScheduledDeletedInSecs() != newSettings.getVideosScheduledDeletedInSecs();
        boolean
                auditLogsDeletionPolicyChanged =
                !oldSettings.getDeletionPolicy()
                        .matchesAuditLogsPolicy(newSettings.getDeletionPolicy());
        // footage deletion counts as changed if either the policy or the dashboard deletion days changed
        if (footageDeletionPolicyChanged || dashboardFootageDeletionDaysChanged)
        {
            changes.footageDeletionPolicyUpdated = true;
        }
        if (exportsDeletionPolicyChanged)
        {
            changes.exportsDeletionPolicyUpdated = true;
        }
        if (incidentsDeletionPolicyChanged)
        {
            changes.incidentsDeletionPolicyUpdated = true;
        }
        if (auditLogsDeletionPolicyChanged)
        {
            changes.auditLogsDeletionPolicyUpdated = true;
        }

        // The summary covers only the four DeletionPolicy comparisons. For example, if only the
        // dashboard deletion seconds change, footageDeletionPolicyUpdated is set, but the summary
        // stays null and no deletion-policy audit entry is written.
        if (footageDeletionPolicyChanged ||
                exportsDeletionPolicyChanged ||
                incidentsDeletionPolicyChanged ||
                auditLogsDeletionPolicyChanged)
        {
            deletionPolicySummary = DeletionPolicy.summarizeDiff(oldSettings.getDeletionPolicy(),
                    newSettings.getDeletionPolicy());
        }

        // The reports auto-delete age is not part of DeletionPolicy, so it sets its own flag and
        // never appears in the deletion-policy summary.
        if (oldSettings.getReportsAutoDeleteMinAge() != newSettings.getReportsAutoDeleteMinAge())
        {
            changes.reportsDeletionPolicyUpdated = true;
        }

        if (oldSettings.getTwoFactorAuthenticationType() != newSettings.getTwoFactorAuthenticationType())
        {
            changes.tfaTypeUpdated = true;
        }

        if (oldSettings.isExternalAppConfigEnabled() != newSettings.isExternalAppConfigEnabled())
        {
            changes.externalAppConfigEnabledChanged = true;
        }

        if (oldSettings.getVdsSynchroniseSiteClocks() != newSettings.getVdsSynchroniseSiteClocks())
        {
            changes.vdsSynchroniseSiteClocksUpdated = true;
        }

        if (oldSettings.getDownloadThrottleSize() != newSettings.getDownloadThrottleSize() ||
                oldSettings.getEnableMothballedDownloads() != newSettings.getEnableMothballedDownloads())
        {
            changes.downloadConfigUpdated = true;
        }

        // Compares the stored encrypted strings without decrypting, so any difference in the
        // ciphertext counts as a change.
        if (!StringUtil.areEqual(oldSettings.getDeviceSecurityAdminPasswordEncrypted(),
                newSettings.getDeviceSecurityAdminPasswordEncrypted()))
        {
            changes.deviceSecurityChanged = true;
        }

        // Same ciphertext comparison, applied to the PAR group key.
        if (!StringUtil.areEqual(oldSettings.getParGroupKeyEncrypted(),
                newSettings.getParGroupKeyEncrypted()))
        {
            changes.parGroupKeyChange = true;
        }

        // Taken from oldSettings before the update calls below, which are invoked on oldSettings
        // with newSettings as their argument. The later check needs the old state as it was before
        // those calls.
        boolean wasMetadataFetchEnabled = oldSettings.getVdsAutoFetchMetadata() &&
                oldSettings.isVdsCentralManager();
        // Uses newSettings on both sides, so this reads as "fetch flag and central-manager role
        // both on in the new state".
        boolean isMetadataFetchEnabled = newSettings.getVdsAutoFetchMetadata() &&
                newSettings.isVdsCentralManager();

        // The order of these calls matters: they copy new values into oldSettings.vvvvvvvvvv
        changes.replicationSettingsUpdated = oldSettings.updateVdsReplicationSettings(newSettings);
        // Read between the replication and central-manager updates, so it compares the new flag
        // with oldSettings as left by updateVdsReplicationSettings. For example, old false and new
        // true gives true, and after the save every VDS site connection is reset; true to false
        // gives false and nothing is reset.
        boolean enabledConnectToServer =
                newSettings.getVdsConnectToServer() && !oldSettings.getVdsConnectToServer();
        changes.centralManagerUpdated = oldSettings.updateVdsCentralManager(newSettings);
        changes.vdsSiteSettingsUpdated = oldSettings.updateVdsSiteSettings(newSettings);
        changes.vdsServerSettingsUpdated = oldSettings.updateVdsServerSettings(newSettings);
        // Unlike the calls above, its return value is not recorded as a change flag.
        oldSettings.updateVdsAutoFetchSettings(newSettings);
        // ^^^^^^^^^

        boolean sessionTimeoutChanged = oldSettings.getSessionTimeout() != newSettings.getSessionTimeout();

        if (!ObjectUtil.areEqual(oldSettings.getDefaultShareableKey(), newSettings.getDefaultShareableKey()))
        {
            changes.shareableKeysUpdated = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getDefaultWifiProfile(), newSettings.getDefaultWifiProfile()))
        {
            changes.wifiProfilesUpdated = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getDefaultVehicleNetworkProfile(),
                newSettings.getDefaultVehicleNetworkProfile()))
        {
            changes.vehicleNetworkProfilesUpdated = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getDefaultClearanceServiceAuth(),
                newSettings.getDefaultClearanceServiceAuth()))
        {
            changes.clearanceAuthUpdated = true;
        }

        // Any RTSP server setting difference sets this one flag. Outputs and output IPs are
        // compared only when Hibernate has loaded them on newSettings, so an uninitialized lazy
        // collection counts as unchanged. Outputs are compared only by size here; for example,
        // swapping one output for another keeps the size and does not trip this clause.
        if ((oldSettings.isRtspServerEnabled() != newSettings.isRtspServerEnabled()) ||
                (oldSettings.getRtspAudioCodec() != newSettings.getRtspAudioCodec()) ||
                (oldSettings.getRtspVideoCodec() != newSettings.getRtspVideoCodec()) ||
                !StringUtil.areEqual(oldSettings.getRtspServerUser(), newSettings.getRtspServerUser()) ||
                !StringUtil.areEqual(oldSettings.getRtspServerPass(), newSettings.getRtspServerPass()) ||
                (Hibernate.isInitialized(newSettings.getRtspOutputs()) &&
                        (oldSettings.getRtspOutputs().size() != newSettings.getRtspOutputs().size())) ||
                (Hibernate.isInitialized(newSettings.getRtspOutputIps()) &&
                        (!oldSettings.getRtspOutputIps().equals(newSettings.getRtspOutputIps()))) ||
                (oldSettings.getRtspMultiDeviceMode() != newSettings.getRtspMultiDeviceMode()) ||
                (oldSettings.getRtspServerPort() != newSettings.getRtspServerPort()) ||
                (oldSettings.isRtspAutoChannelAssignmentEnabled() !=
                        newSettings.isRtspAutoChannelAssignmentEnabled()) ||
                (oldSettings.isRtspBackChannelAudioEnabled() != newSettings.isRtspBackChannelAudioEnabled()) ||
                (oldSettings.getRtspBackChannelAudioCodec() !=
                        newSettings.getRtspBackChannelAudioCodec()))
        {
            changes.rtspSettingsUpdated = true;
        }

        // Full equality check of the outputs under the same initialization guard, so a same-size
        // replacement that the size test above misses still sets rtspOutputsUpdated.
        if (Hibernate.isInitialized(newSettings.getRtspOutputs()) &&
                !oldSettings.getRtspOutputs().equals(newSettings.getRtspOutputs()))
        {
            changes.rtspOutputsUpdated = true;
        }

        // Any firmware or auto-upgrade difference, including the upgrade window start and end
        // times, sets a single device image flag.
        if (oldSettings.isFirmwareAutoUpgradeEnabled() != newSettings.isFirmwareAutoUpgradeEnabled() ||
                oldSettings.isDcAutoUpgradeEnabled() != newSettings.isDcAutoUpgradeEnabled() ||
                oldSettings.isEcAutoUpgradeEnabled() != newSettings.isEcAutoUpgradeEnabled() ||
                oldSettings.getDcAutoUpgradeWindowStartTime() != newSettings.getDcAutoUpgradeWindowStartTime() ||
                oldSettings.getDcAutoUpgradeWindowEndTime() != newSettings.getDcAutoUpgradeWindowEndTime() ||
                oldSettings.getFirmwareUseLatestByDefault() != newSettings.getFirmwareUseLatestByDefault() ||
                oldSettings.isFirmwareVehicleAutoUpgradeEnabled() !=
                        newSettings.isFirmwareVehicleAutoUpgradeEnabled())
        {
            changes.deviceImageSettingsUpdated = true;
        }

        if (oldSettings.isTouchAssignFullBatteryRequired() != newSettings.isTouchAssignFullBatteryRequired() ||
                oldSettings.getTouchAssignMinChargeTimeMinutes() !=
                        newSettings.getTouchAssignMinChargeTimeMinutes())
        {
            changes.globalTouchAssignSettingsChanged = true;
        }

        // Threshold values and their enabled flags for footage, backup and export space all feed
        // one warning flag.
        if (!ObjectUtil.areEqual(oldSettings.getFileSpaceFootageThreshold(), newSettings.getFileSpaceFootageThreshold())
                ||
                !ObjectUtil.areEqual(oldSettings.getFileSpaceBackupThreshold(),
                        newSettings.getFileSpaceBackupThreshold()) ||
                !ObjectUtil.areEqual(oldSettings.getFileSpaceExportThreshold(),
                        newSettings.getFileSpaceExportThreshold()) ||
                !ObjectUtil.areEqual(oldSettings.getFileSpaceFootageThresholdEnabled(),
                        newSettings.getFileSpaceFootageThresholdEnabled()) ||
                !ObjectUtil.areEqual(oldSettings.getFileSpaceBackupThresholdEnabled(),
                        newSettings.getFileSpaceBackupThresholdEnabled()) ||
                !ObjectUtil.areEqual(oldSettings.getFileSpaceExportThresholdEnabled(),
                        newSettings.getFileSpaceExportThresholdEnabled()))
        {
            changes.fileSpaceWarningConfigurationUpdated = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getMapSettings(), newSettings.getMapSettings()))
        {
            changes.mapSettingsUpdated = true;
        }

        changes.thumbnailExpressionsUpdated = oldSettings.updateThumbnailExpressions(newSettings);

        if (!ObjectUtil.areEqual(oldSettings.getCcVaultV2Config(), newSettings.getCcVaultV2Config()))
        {
            changes.ccVaultV2ConfigUpdated = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getTimecodeTrackConfig(), newSettings.getTimecodeTrackConfig()))
        {
            changes.timecodeTrackConfigChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getStreamingServerConfig(), newSettings.getStreamingServerConfig()))
        {
            changes.streamingServerConfigChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getMobileAppSettings(), newSettings.getMobileAppSettings()))
        {
            changes.mobileAppSettingsChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getPlaybackReasonRequiredSecsSinceRecorded(),
                newSettings.getPlaybackReasonRequiredSecsSinceRecorded()))
        {
            changes.playbackReasonPolicyUpdated = true;
        }

        // An email properties change also sets selfServiceConfigChanged, so self-service listeners
        // are told even when the self-service settings themselves are equal.
        if (!ObjectUtil.areEqual(oldSettings.getEmailProperties(), newSettings.getEmailProperties()))
        {
            changes.emailPropertiesConfigChanged = true;
            changes.selfServiceConfigChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getSelfServiceSettings(), newSettings.getSelfServiceSettings()))
        {
            changes.selfServiceConfigChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getRealmsSettings(), newSettings.getRealmsSettings()))
        {
            changes.authRealmConfigChanged = true;

            // A connector restart is only considered when some listen address uses SSL with the
            // client certificate function; otherwise a realms change sets only
            // authRealmConfigChanged.
            var needsRestart = newSettings.getWebServerConfig().listenAddresses.stream()
                    .anyMatch(
                            la -> la.useSsl && la.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH)
                    );
            if (needsRestart)
            {
                // ORs into the existing flag: if VDS server settings already changed, the flag
                // stays true and short-circuit evaluation skips the realms restart check.
                changes.vdsServerSettingsUpdated =
                        changes.vdsServerSettingsUpdated ||
                                RealmsSettings.requiresWebServerConnectorRestart(oldSettings.getRealmsSettings(),
                                        newSettings.getRealmsSettings());
            }
        }

        if (!ObjectUtil.areEqual(oldSettings.getUserImportSettings(), newSettings.getUserImportSettings()))
        {
            changes.userImportSettingsChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getElevationTimeoutMinutes(), newSettings.getElevationTimeoutMinutes()))
        {
            changes.privilegeElevationTimeoutChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getLoginByEmailSettings(), newSettings.getLoginByEmailSettings()))
        {
            changes.loginByEmailSettingsChanged = true;
        }

        // Assigned outright rather than set conditionally: true when any of the four battery,
        // charger-connectivity, restart-time or shutdown-when-charged settings differs, false
        // otherwise.
        changes.globalDeviceProfileSettingsChanged = oldSettings.getPartialChargeBattery() !=
                newSettings.getPartialChargeBattery() ||
                oldSettings.isDeviceExpectConnectivityOnCharger() !=
                        newSettings.isDeviceExpectConnectivityOnCharger() ||
                oldSettings.getDeviceConnectionLossRestartTime() !=
                        newSettings.getDeviceConnectionLossRestartTime() ||
                oldSettings.isShutdownWhenCharged() != newSettings.isShutdownWhenCharged();

        // Like the VDS calls, these update methods are invoked on oldSettings, and each boolean
        // result becomes its change flag.
        changes.autoIncidentCreationSettingsUpdated = oldSettings.updateAutoIncidentCreationSettings(newSettings);

        changes.opswatPolicySettingsChanged =
                oldSettings.updateAntivirusPolicy(newSettings.getAntivirusPolicySettings());

        if (!ObjectUtil.areEqual(oldSettings.getImportExportConfig(), newSettings.getImportExportConfig()))
        {
            changes.importExportConfigUpdated = true;
        }

        if (!StringUtil.areEqual(oldSettings.getBluetoothMacAddressRange(),
                newSettings.getBluetoothMacAddressRange()))
        {
            changes.bluetoothMacRangeChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getGridCoreSettings(), newSettings.getGridCoreSettings()))
        {
            changes.gridCoreSettingsUpdated = true;
        }

        if (oldSettings.isDeviceFootageSigningEnabled() != newSettings.isDeviceFootageSigningEnabled())
        {
            changes.footageSigningEnabledChanged = true;
        }

        if (oldSettings.isDeviceMaintenanceDockedEnabled() != newSettings.isDeviceMaintenanceDockedEnabled())
        {
            changes.deviceMaintenanceDockedEnabledChanged = true;
        }

        if (oldSettings.isDeviceScheduledMaintenanceEnabled() != newSettings.isDeviceScheduledMaintenanceEnabled())
        {
            changes.deviceScheduledMaintenanceEnabledChanged = true;
        }

        if (oldSettings.getDeviceScheduledMaintenanceHour() != newSettings.getDeviceScheduledMaintenanceHour())
        {
            changes.deviceScheduledMaintenanceHourChanged = true;
        }

        if (oldSettings.getEnabledFips() != newSettings.getEnabledFips())
        {
            changes.fipsConfigChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getAgencyId(), newSettings.getAgencyId()))
        {
            changes.agencyIdChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getCcAwareConfig(), newSettings.getCcAwareConfig()))
        {
            changes.ccAwareConfigChanged = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getUsbTransferConfig(), newSettings.getUsbTransferConfig()))
        {
            changes.usbTransferUpdated = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getVmaSecurityConfig(), newSettings.getVmaSecurityConfig()))
        {
            changes.vmaSecurityUpdated = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getRfidSettings(), newSettings.getRfidSettings()))
        {
            changes.rfidSettingsUpdated = true;
        }

        if (!ObjectUtil.areEqual(oldSettings.getMsiPortalSettings(), newSettings.getMsiPortalSettings()))
        {
            changes.msiPortalSettingsChanged = true;
        }

        if(!ObjectUtil.areEqual(oldSettings.getPendoAnalyticsSettings(), newSettings.getPendoAnalyticsSettings()))
        {
            changes.pendoAnalyticsSettingsChanged = true;
        }

        // The settings update and the deletion-policy audit entry are written in this context
        // before its single commit.
        try (PssHibernateThreadContext ctxt = getOuterContext(true))
        {
            // If metadata fetch is newly enabled then we want to check all existing VdsSites to make sure they have
            // metadata export (This will do nothing if already exists)
            if (!wasMetadataFetchEnabled && isMetadataFetchEnabled)
            {
                // Triggered only when the combined fetch and central-manager condition goes from
                // false to true. For example, old fetch on with central manager off gives false;
                // turning central manager on gives true, so every site account is processed.
                for (VdsSiteAccount account : logic.getVdsSiteAccounts(false))
                {
                    logic.findOrCreateVdsMetadataExport(auditSession, account, true);
                }
            }

            ctxt.db.settings.update(newSettings);
            if (deletionPolicySummary != null)
            {
                // Logged only when one of the four deletion-policy parts changed, using the
                // summary built earlier.
                logic.auditLogic()
                        .logAudit(
                                AuditEntryBuilder.create(auditSession),
                                AuditTemplateType.DELETION_POLICY_UPDATE,
                                deletionPolicySummary);
            }

            ctxt.commit();
            // Evict the newSettings object since we don't want the caller to update it afterwards.
            if (!ctxt.isOutermostContext())
            {
                ctxt.db.settings.evict(newSettings);
            }
        }

        // Reached only after the context closes without error, so the lock hears of the new
        // settings only once they are committed; if saving throws, this step and every later one
        // are skipped.
        updateLock.newSettingsSaved(newSettings, logic.getInitSettings());

        // The event fires, and the report is marked, only when some flag was set; a save with no
        // detected difference notifies no listeners.
        if (changes.hasChanges())
        {
            report.setFiredConfigChange(true);
            logic.fireConfigurationChanged(changes);
        }
        // These two calls run after every save, whether or not anything changed.
        logic.resetDeviceDiscovery(newSettings.isDeviceDiscoveryEnabled());
        logic.requestEarlyPurge();

        if (enabledConnectToServer)
        {
            logic.vdsLogic().getSiteManager().resetAllSiteConnections();
        }

        // The flag was computed before the save; each current client session is then given the new
        // timeout value.
        if (sessionTimeoutChanged)
        {
            for (PssServerSessionImpl session : logic.getClientSessions())
            {
                session.sessionTimeoutChanged(newSettings.getSessionTimeout());
            }
        }
    }

    /**
     * Return decrypted PAR group key.
     *
     * @throws KeyInvalidException
     * @throws ScrambleKeyMissingException
     * @throws DecryptionFailureException
     * @throws EncryptionKeyException
     */
    public String getParGroupKey()
        throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionKeyException
    {
        // Uses the same decrypt path as getVehicleAdminPassword, applied to the PAR group key
        // ciphertext read from the controller's current settings.
        String encryptedParGroupKey = getSettings().getParGroupKeyEncrypted();
        return logic.certificateLogic().getEncryptor().decrypt(encryptedParGroupKey);
    }
}
