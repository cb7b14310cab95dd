/*
 * Builds the configuration metadata objects that replication sends to sites, each getter reading
 * current state through the shared Logic instance and wrapping it in a metadata type. Getters that
 * read database entities open a read-only Hibernate thread context in try-with-resources, so the
 * context is closed before the metadata is returned. Getters that only need settings or logic
 * helpers read them directly. Several getters take a compat version and shape their output for it.
 * User replication is paged: getMaxUserDbVersion and versionOutOfDate decide whether a site is
 * behind, and getUserMetadata returns one batch starting from a Hibernate version. Failures in the
 * estate auth and vehicle admin password lookups are logged and replaced by an unavailable or null
 * value instead of being thrown.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.ApnConfigurationMetadata;
import com.albenex.pss.manager.metadata.ApnMetadata;
import com.albenex.pss.manager.metadata.AuditLogsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.AutoIncidentCreationConfigurationMetadata;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.metadata.CustomFieldsConfigurationMetadata;
import com.albenex.pss.manager.metadata.CvmLicencesMetadata;
import com.albenex.pss.manager.metadata.CvmReplicationConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceImagesConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceProfileMetadata;
import com.albenex.pss.manager.metadata.ExportProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.ExportProfileMetadata;
import com.albenex.pss.manager.metadata.ExportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.FootageDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.ImportProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.ImportProfileMetadata;
import com.albenex.pss.manager.metadata.IncidentsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.KeyConfigurationMetadata;
import com.albenex.pss.manager.metadata.KeyMetadata;
import com.albenex.pss.manager.metadata.LegacyDeviceProfileMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MobileAppConfigPolicyMetadata;
import com.albenex.pss.manager.metadata.PasswordComplexityConfigurationMetadata;
import com.albenex.pss.manager.metadata.PlaybackReasonPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.ReportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleMetadata;
import com.albenex.pss.manager.metadata.RoleMetadataReconciliationMode;
import com.albenex.pss.manager.metadata.TimecodeTrackMetadata;
import com.albenex.pss.manager.metadata.UserOrGroupMetadata;
import com.albenex.pss.manager.metadata.VehicleNetworkProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.VehicleNetworkProfileMetadata;
import com.albenex.pss.manager.metadata.WifiProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.WifiProfileMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.CvmReplicationConfiguration;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Holds no state of its own besides the Logic reference, so every call reflects the settings and
 * database at that moment and two calls may return different data.
 */
public class ConfigMetadataManager {
    private static final Log LOG = Log.makeLog();
    /**
     * The sole source of data for every getter: settings, the logic helpers and the read-only
     * database contexts all come from here.
     */
    private Logic logic;

    public ConfigMetadataManager(Logic logic) {
        this.logic = logic;
    }

    /* Shareable keys */ 

    /**
     * Get shareable keys.
     */
    public KeyConfigurationMetadata getKeyMetadata() {
        // Built in the order the shareable key logic returns the keys; an empty key list still
        // yields valid metadata.
        List<KeyMetadata> keyMetadata = new ArrayList<>();

        for (Key key : logic.shareableKeyLogic().getShareableKeys(true)) {
            keyMetadata.add(new KeyMetadata(key));
        }

        // No default key is allowed: the fingerprint is then sent as null, so the site sees keys
        // but no default.
        Key defaultKey = logic.shareableKeyLogic().getDefaultShareableKey();

        return new KeyConfigurationMetadata(keyMetadata, defaultKey == null ? null : defaultKey.getFingerprint());
    }

    /**
     * Get the estate auth certificates and keys for replication.
     *
     * Encryption-related errors are only logged; in that case the estate auth metadata is reported as unavailable.
     */
    public CertificateConfigurationMetadata getEstateAuthMetadata() {
        // All four reads share one try, so a failure in any of them discards the certificates and
        // keys already read and yields the unavailable result, never partial metadata.
        try {
            List<StoredCertificate> certs = logic.certificateLogic().getCertsForCvmReplication();
            List<StoredPrivateKey> keys = logic.certificateLogic().getKeysForCvmReplication();
            KeyEncryptor keyEncryptor = logic.certificateLogic().getEncryptor();
            boolean footageSigningEnabled = logic.settingsLogic().getSettings().isDeviceFootageSigningEnabled();

            return new CertificateConfigurationMetadata(certs, keys, keyEncryptor, footageSigningEnabled);
        } catch (ScrambleKeyMissingException | GeneralSecurityException | EncryptionKeyException e) {
            LOG.error(e, "Cannot replicate estate auth");

            return CertificateConfigurationMetadata.unavailable();
        }
    }

    public MobileAppConfigPolicyMetadata getMobileAppPolicyConfigMetadata() {
        // Mobile app settings are taken straight from the settings controller with no database
        // context.
        return new MobileAppConfigPolicyMetadata(logic.getSettings().getMobileAppSettings());
    }

    /* Roles */

    /**
     * Get the roles and permissions configuration.
     */
    public RoleConfigurationMetadata getRoleMetadata(RoleMetadataReconciliationMode reconciliationMode) {
        // The context is released when the try block exits, including on the early return.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<RoleMetadata> roleMetadata = new ArrayList<>();

            // Every role is included, and each one is converted with the same reconciliation mode
            // supplied by the caller.
            for (PssRole role : ctxt.db.pssRoles.findAll()) {
                roleMetadata.add(new RoleMetadata(role, reconciliationMode));
            }

            return new RoleConfigurationMetadata(roleMetadata);
        }
    }

    /* Device profiles */

    /**
     * Get device profiles.
     *
     * Only profiles whose device family is supported at the given compat version are included.
     */
    public DeviceProfileConfigurationMetadata getDeviceProfileMetadata(int compatVersion) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<DeviceProfile> profiles = ctxt.db.deviceProfiles.findAll();

            // Filtering happens before either list is built, so the new and legacy syntaxes both
            // see the same reduced set of profiles.
            profiles = profiles.stream()
                    .filter(p -> LegacyDeviceProfileMetadata.isSupportedFamily(p.getFamily(), compatVersion))
                    .collect(Collectors.toList());

            // Exactly one of these two lists ends up non-null and the other is passed on as null,
            // so the receiver can tell which syntax was sent.
            List<DeviceProfileMetadata> profileMetadata = null;
            List<LegacyDeviceProfileMetadata> legacyProfileMetadata = null;

            // For example, compatVersion 8 or 9 fills profileMetadata and leaves the legacy list
            // null; compatVersion 7 fills the legacy list, built with that version, and leaves
            // profileMetadata null.
            if (compatVersion >= 8) {
                profileMetadata = new ArrayList<>();

                for (DeviceProfile profile : profiles) {
                    profileMetadata.add(new DeviceProfileMetadata(profile));
                }
            }
            else { // Older compat versions receive the legacy profile syntax
                legacyProfileMetadata = new ArrayList<>();

                for (DeviceProfile profile : profiles) {
                    legacyProfileMetadata.add(new LegacyDeviceProfileMetadata(profile, compatVersion));
                }
            }

            SettingsController sc = logic.getSettings();
            // The timecode track settings are also adapted to the compat version, like the
            // profiles above.
            TimecodeTrackConfigAdto timecodeTrack = TimecodeTrackMetadata.forCompat(sc.getTimecodeTrackConfigAdto(), compatVersion);

            String vehicleAdminPassword;

            // Any exception from the password lookup is caught, so a failure here only drops that
            // one value and the rest of the device profile configuration is still sent.
            try {
                vehicleAdminPassword = logic.settingsLogic().getVehicleAdminPassword();
            } catch (Exception e) {
                LOG.error(e, "Failed to get vehicle admin password hash");
                vehicleAdminPassword = null;
            }

            // Apart from the password, the remaining device settings are passed exactly as the
            // settings controller returns them.
            return new DeviceProfileConfigurationMetadata(
                    profileMetadata,
                    legacyProfileMetadata,
                    timecodeTrack,
                    sc.getStreamingServerConfig(),
                    sc.getPartialCharge(),
                    sc.isDeviceExpectConnectivityOnCharger(),
                    sc.getDeviceConnectionLossRestartTime(),
                    sc.getBluetoothMacAddressRange(),
                    sc.getDownloadOldestFilesFirst(),
                    vehicleAdminPassword,
                    sc.getShutdownWhenCharged());
        }
    }

    /**
     * Get the Wi-Fi profile configuration.
     */
    public WifiProfileConfigurationMetadata getWifiProfileMetadata() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<WifiProfileMetadata> profileMetadata = new ArrayList<>();

            // Every stored Wi-Fi profile is included, whether or not it is the default.
            for (WifiProfile profile : ctxt.db.wifiProfiles.findAll()) {
                profileMetadata.add(new WifiProfileMetadata(profile));
            }

            WifiProfile defaultProfile = logic.getDefaultWifiProfile();

            // A missing default profile is sent as a null UUID, not as an error.
            return new WifiProfileConfigurationMetadata(profileMetadata, defaultProfile == null ? null : defaultProfile.getUuid());
        }
    }

    /**
     * Get the vehicle network profile configuration.
     */
    public VehicleNetworkProfileConfigurationMetadata getVehicleNetworkProfileMetadata() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<VehicleNetworkProfileMetadata> profileMetadata = new ArrayList<>();

            // Every stored vehicle network profile is included, whether or not it is the default.
            for (VehicleNetworkProfile profile : ctxt.db.vehicleNetworkProfiles.findAll()) {
                profileMetadata.add(new VehicleNetworkProfileMetadata(profile));
            }

            VehicleNetworkProfile defaultProfile = logic.getDefaultVehicleNetworkProfile();

            // A missing default profile is sent as a null UUID, in the same way as Wi-Fi profiles.
            return new VehicleNetworkProfileConfigurationMetadata(profileMetadata, defaultProfile == null ? null : defaultProfile.getUuid());
        }
    }

    /**
     * Get the password complexity configuration.
     */
    public PasswordComplexityConfigurationMetadata getPasswordComplexityMetadata() {
        // Combines the complexity rules from their own logic with two flags read from settings, so
        // all three travel as one configuration element.
        return new PasswordComplexityConfigurationMetadata(
                logic.passwordComplexityLogic().getComplexityList(),
                logic.getSettings().getTwoFactorAuthenticationType(),
                logic.getSettings().isExternalAppConfigEnabled());
    }

    /**
     * Get the central VideoManager's replication settings.
     */
    public CvmReplicationConfigurationMetadata getCvmReplicationConfigurationMetadata() {
        // One settings snapshot is read and every flag below is copied from it, so the flags are
        // mutually consistent.
        Settings settings = logic.getSettings().get();

        // A new object is filled field by field; any field not assigned here keeps its default
        // value.
        CvmReplicationConfiguration cvmReplicationConfiguration = new CvmReplicationConfiguration();
        cvmReplicationConfiguration.replicateKeys = settings.getVdsShareKeyConfiguration();
        cvmReplicationConfiguration.replicateRoles = settings.getVdsReplicateRoles();
        cvmReplicationConfiguration.replicateUsers = settings.getVdsReplicateUsers();
        cvmReplicationConfiguration.replicateDeviceProfiles = settings.getVdsReplicateDeviceProfiles();
        // A single 'replicate deletion policies' flag is sent: it is true if any of the
        // individual deletion policy replication settings is enabled.
        cvmReplicationConfiguration.replicateDeletionPolicies =
                   settings.getVdsReplicateVideoDeletionPolicies()
                || settings.getVdsReplicateIncidentDeletionPolicies()
                || settings.getVdsReplicateExportDeletionPolicies()
                || settings.getVdsReplicateReportDeletionPolicies()
                || settings.getVdsReplicateAuditLogsDeletionPolicies();
        cvmReplicationConfiguration.replicateUserDefinedFields = settings.getVdsReplicateUserDefinedFields();
        cvmReplicationConfiguration.replicateDeviceImages = settings.getVdsReplicateDeviceImages();
        // Whether this instance can currently sign VMA CA certs
        cvmReplicationConfiguration.canIssueVmaCaCerts = logic.certificateLogic().vmaCertLogic().canSignCertificatesRightNow(false);

        // The generated VMA CA configuration leaves the CA unset unless it is driven by the CVM
        // and connection info can currently be signed
        CvmVmaCaConfigurationGenerator cvmVmCaConfigurationGenerator = new CvmVmaCaConfigurationGenerator(
                logic.certificateLogic().vmaCertLogic(),
                logic.getInitSettings().isVmaCaDrivenByCvm());

        // The generator is run at call time, so the VMA CA part reflects whether signing is
        // possible at this moment and may differ between calls.
        return new CvmReplicationConfigurationMetadata(
                cvmReplicationConfiguration,
                cvmVmCaConfigurationGenerator.generate());
    }

    /* User management */

    /**
     * Get the maximum user DB version number.
     *
     * @return the maximum Hibernate version number of the users and groups
     */
    public long getMaxUserDbVersion() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The value is the highest Hibernate version among all users and groups, used as the
            // local reference point for versionOutOfDate.
            return ctxt.db.pssUsersAndGroups.getMaxHibernateVersionNumber();
        }
    }

    /**
     * Is the version received from the site older than the local one?
     * @param versionAtSite    The version number received from the site
     * @param maxLocalVersion  The maximum local version (calculated with
     *                         getMaxUserDbVersion)
     * @return                 true if the site version is missing or lower
     *                         than the local version
     */
    public boolean versionOutOfDate(Long versionAtSite, long maxLocalVersion) {
        // Worked cases with maxLocalVersion 7: a site version of null gives true, 5 gives true, 7
        // gives false and 9 gives false, so a site that reports a newer version is treated as up
        // to date.
        return versionAtSite == null || versionAtSite < maxLocalVersion;
    }

    /**
     * Get local users/groups for replication, starting from a Hibernate version number.
     *
     * @param minHibernateVersion The Hibernate version number to start from
     * @param maxRecords The maximum number of user records to return
     * @return The user metadata list
     */
    public List<UserOrGroupMetadata> getUserMetadata(long minHibernateVersion, long sendingFromUserId, int maxRecords, boolean canSiteAcceptDeletedRecorderAdmin) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

            List<UserOrGroupMetadata> result = new ArrayList<>();

            // The repository query chooses the batch from the start version, the user ID to send
            // from and the record limit; this method only converts each returned record, in the
            // order returned.
            for (PssUserOrGroup user : ctxt.db.pssUsersAndGroups.findForReplication(minHibernateVersion, sendingFromUserId, maxRecords)) {
                // The caller's flag for whether the site accepts deleted recorder admins is
                // applied to every record of the batch.
                result.add(new UserOrGroupMetadata(user, canSiteAcceptDeletedRecorderAdmin));
            }

            return result;
        }
    }

    /**
     * Get the shared user-defined fields configuration.
     */
    public CustomFieldsConfigurationMetadata getCustomFieldsMetadata(int compatVersion) {
        // Five field families are exported, all with the system audit session and the same compat
        // version; the media family is exported only when the media properties feature is present
        // and is otherwise passed as null.
        return new CustomFieldsConfigurationMetadata(
            logic.customFieldsLogic().exportCustomFields(
                    AuditSession.SYSTEM, false, CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS, compatVersion),
            PssOptionalFeature.hasMediaProps()
                ? logic.customFieldsLogic().exportCustomFields(
                    AuditSession.SYSTEM, false, CustomFieldFamily.MEDIA, compatVersion)
                : null,
            logic.customFieldsLogic().exportCustomFields(
                    AuditSession.SYSTEM, false, CustomFieldFamily.PLAYBACK_REASON, compatVersion),
            logic.customFieldsLogic().exportCustomFields(
                    AuditSession.SYSTEM, false, CustomFieldFamily.SHARE_REASON, compatVersion),
            logic.customFieldsLogic().exportCustomFields(
                    AuditSession.SYSTEM, false, CustomFieldFamily.ACCESS_REASON, compatVersion),
            compatVersion);
    }

    /* Deletion policies */

    public FootageDeletionPolicyConfigurationMetadata getFootageDeletionPolicyMetadata() {
        // Footage policy metadata gets the shared deletion policy, the scheduled deletion period
        // in seconds and a serialiser created fresh on each call.
        return new FootageDeletionPolicyConfigurationMetadata(
            logic.getSettings().getDeletionPolicy(),
            logic.getSettings().getVideosScheduledDeletedInSecs(),
            new MetadataSerialiser(MetadataGsonBuilder.createSimpleGson()));
    }

    public ReportsDeletionPolicyConfigurationMetadata getReportsDeletionPolicyMetadata() {
        // Only the minimum age for report auto-deletion is taken from settings.
        return new ReportsDeletionPolicyConfigurationMetadata(
            logic.getSettings().getReportsAutoDeleteMinAge());
    }

    public ExportsDeletionPolicyConfigurationMetadata getExportsDeletionPolicyMetadata() {
        // The exports, incidents and audit logs getters all pass the same deletion policy object
        // from settings, each wrapped in its own metadata type.
        return new ExportsDeletionPolicyConfigurationMetadata(
            logic.getSettings().getDeletionPolicy());
    }

    public IncidentsDeletionPolicyConfigurationMetadata getIncidentsDeletionPolicyMetadata() {
        // Like footage, incident policy metadata gets its own freshly created serialiser on each
        // call.
        return new IncidentsDeletionPolicyConfigurationMetadata(
            logic.getSettings().getDeletionPolicy(),
            new MetadataSerialiser(MetadataGsonBuilder.createSimpleGson()));
    }

    public AuditLogsDeletionPolicyConfigurationMetadata getAuditLogsDeletionPolicyMetadata() {
        return new AuditLogsDeletionPolicyConfigurationMetadata(
            logic.getSettings().getDeletionPolicy());
    }

    /* Device images */

    /**
     * Get the device images configuration.
     */
    public DeviceImagesConfigurationMetadata getDeviceImagesMetadata() {
        // The image list is read inside the read-only context, and the auto-upgrade flags and time
        // window are read from settings alongside it.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            SettingsController settings = logic.getSettings();
            return new DeviceImagesConfigurationMetadata(
                    ctxt.db.deviceImages.getImages(false, null, null),
                    settings.isFirmwareAutoUpgradeEnabled(),
                    settings.isDcAutoUpgradeEnabled(),
                    settings.getDcAutoUpgradeWindowStartTime(),
                    settings.getDcAutoUpgradeWindowEndTime(),
                    settings.isEcAutoUpgradeEnabled(),
                    settings.isFirmwareVehicleAutoUpgradeEnabled());
        }
    }

    /* Licences */

    public CvmLicencesMetadata getCvmLicencesMetadata() {
        // The licence list comes from the licence logic as prepared for sites and is wrapped
        // without change.
        return new CvmLicencesMetadata(logic.licenceLogic().getLicencesForSites());
    }

    /* Misc */

    public PlaybackReasonPolicyConfigurationMetadata getPlaybackReasonPolicyMetadata() {
        // Only the seconds-since-recorded threshold for requiring a playback reason is replicated.
        return new PlaybackReasonPolicyConfigurationMetadata(
            logic.getSettings().getPlaybackReasonRequiredSecsSinceRecorded());
    }

    /**
     * @return the ID of the local basestation
     */
    public String getCentralBasestationId() {
        // The ID comes from the local basestation constant, not from settings or the database.
        return Basestation.LOCAL.getUuid();
    }

    /**
     * @return the agency ID this CVM is configured to be a part of
     */
    public UUID getAgencyId() {
        // The agency ID is read from settings each time, so it reflects the current configuration.
        return logic.getSettings().getAgencyId();
    }

    public ImportProfileConfigurationMetadata getImportProfilesMetadata() {
        // Every import profile is included, each converted through the ImportProfileMetadata
        // constructor.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<ImportProfile> profiles = ctxt.db.importProfiles.findAll();

            List<ImportProfileMetadata> profileMetadata = profiles
                    .stream()
                    .map(ImportProfileMetadata::new)
                    .collect(Collectors.toList());

            return new ImportProfileConfigurationMetadata(profileMetadata);
        }
    }

    public ExportProfileConfigurationMetadata getExportProfilesMetadata() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Only the profiles returned by getAvailable with these arguments are replicated, each
            // converted through the ExportProfileMetadata constructor.
            List<ExportProfile> profiles = ctxt.db.exportProfiles.getAvailable(true, null);
            List<ExportProfileMetadata> profileMetadata = profiles
                    .stream()
                    .map(ExportProfileMetadata::new)
                    .collect(Collectors.toList());

            return new ExportProfileConfigurationMetadata(profileMetadata);
        }
    }

    public AutoIncidentCreationConfigurationMetadata getAutoIncidentCreationMetadata() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The settings object is wrapped as read from the settings controller; nothing is read
            // through the database handle.
            return new AutoIncidentCreationConfigurationMetadata(
                    logic.getSettings().getAutoIncidentCreationSettings());
        }
    }

    public ApnConfigurationMetadata getApnConfigurationMetadata() {
        // The list keeps the order returned by getPrioritisedList, because the stream maps
        // elements one to one and collects them in sequence.
        List<ApnMetadata> apnMetadataList = logic.apnLogic()
                .getPrioritisedList()
                .stream()
                .map(ApnMetadata::new)
                .collect(Collectors.toList());

        return new ApnConfigurationMetadata(apnMetadataList);
    }
}
