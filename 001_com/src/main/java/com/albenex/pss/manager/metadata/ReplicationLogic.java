/*
 * Imports configuration metadata into the local database and settings, and records each applied
 * section's hash on the current Configuration row so two sites can work out which sections differ.
 * importConfigurationMetadata is the entry point: it opens one outer Hibernate context and calls a
 * private import method for each non-null section in a fixed order. It collects a ConfigChangeInfo
 * for listeners and ImportResult entries for the caller, then commits, or rolls back for a dry
 * run. The class also keeps a lazily filled Configuration cache that is replaced on commit,
 * answers questions about the replication configuration from that cache, and defers change
 * notification through a scheduled task guarded by the ReplicationState mutex.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateContext.SuspendedHibernateContext;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic.OfficerPreferencesConsolidationResult;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.device.BluetoothPairingDbLogic.BtPairingConsolidationResult;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.vds.replication.MetadataSerialiser;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.Configuration;
import com.albenex.pss.manager.model.CvmReplicationConfiguration;
import com.albenex.pss.manager.model.CvmVmaCaConfiguration;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ImportExportConfig.ConfigurationMetadataType;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PasswordChecker;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * cachedConfiguration is read and written without locking. deferredReplicationTask is only touched
 * while holding replicationState's mutex, so that mutex is what prevents two deferred tasks from
 * being scheduled.
 */
public class ReplicationLogic {

    private final static Log LOG = Log.makeLog();

    /**
     * Delay before the deferred task records a pending change. It is passed with TimeUnit.MINUTES,
     * so 60 means one hour after the first notifyVaultOfMetadataChangeLater call that finds a
     * change pending.
     */
    private final static long DEFERRED_REPLICATION_MINS = 60;

    private final Logic logic;
    private final PasswordChecker passwordChecker;
    private final ReplicationState replicationState;
    /**
     * Non-null only while a deferred notification is scheduled and has not yet run or been
     * cancelled. notifyVaultOfMetadataChangeLater uses the null check to schedule at most one task
     * at a time.
     */
    private ScheduledFuture<?> deferredReplicationTask;

    /**
     * Filled on first use by getCachedCurrentConfiguration, then replaced by the commit callbacks
     * registered in importConfigurationMetadata and updateConfiguration. Because of this,
     * replication queries see the last committed row without a database read.
     */
    private Configuration cachedConfiguration;

    /**
     * CVM_REPLICATION makes roles match by central id; both other modes match by UUID.
     * CONFIG_IMPORT_DRYRUN also makes the import roll back and skip the settings and side-effect
     * calls that check dryRun.
     */
    public static enum ImportMode {
        CVM_REPLICATION,
        CONFIG_IMPORT,
        CONFIG_IMPORT_DRYRUN
    }

    /**
     * Called at most once per import, only when the metadata carries a platform change request and
     * a handler was supplied. sourceName receives this class's logger name.
     */
    public static interface PlatformChangeHandler {
        void applyPlatformChangeRequest(PlatformChangeRequestSubmission platformChangeRequest, String sourceName);
    }

    /**
     * Each instance owns its own ReplicationState. The configuration cache stays empty until the
     * first call that needs it.
     */
    public ReplicationLogic(Logic logic, PasswordChecker passwordChecker) {
        this.logic = logic;
        this.passwordChecker = passwordChecker;
        this.replicationState = new ReplicationState();
    }

    /**
     * Get current configuration version. Creates an empty configuration version if none exists
     */
    private Configuration getCurrentConfiguration() {
        // Runs in its own context and commits before returning. A missing row is created and saved
        // with the current schema fingerprint. An existing row is given that fingerprint through
        // resetIfFingerprintsAreInvalid before the commit, so the returned object reflects the
        // persisted state.
        Configuration configuration;
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            configuration = ctxt.db.configuration.getCurrentConfiguration();
            if (configuration == null) {
                configuration = new Configuration(logic.getSchemaFingerprint());
                ctxt.db.configuration.save(configuration);
            } else {
                configuration.resetIfFingerprintsAreInvalid(logic.getSchemaFingerprint());
            }
            // Without this commit, a newly created row or a fingerprint reset would be lost when
            // the context closes, and the next call would create the row again.
            ctxt.commit();
        }
        return configuration;
    }

    /**
     * Build a minimal set of metadata needed to determine which metadata differs between sites
     */
    public ConfigurationVersionMetadata getCurrentConfigurationMetadata() {
        // Combines the committed configuration with the live footage-signing certificate, the live
        // VMA signing certificate and the schema fingerprint. Other sites compare against these
        // values to decide which sections to send.
        return new ConfigurationVersionMetadata(getCurrentConfiguration(),
                logic.certificateLogic().footageSigningCertLogic().getLiveCertificate().get(),
                logic.certificateLogic().vmaCertLogic().findLiveSigningCert(), logic.getSchemaFingerprint());
    }

    private Configuration getCachedCurrentConfiguration() {
        // The first call reads the database through getCurrentConfiguration. Later calls return
        // the same object until an import or updateConfiguration commit swaps in a newer one.
        if (cachedConfiguration == null) {
            cachedConfiguration = getCurrentConfiguration();
        }
        return cachedConfiguration;
    }

    /**
     * Import metadata into the database
     *
     * @param configurationMetadata the configurationMetadata to import
     * @param platformChangeHandler applies a platform change request, if one is present
     * @param importMode            import operation mode, dictates dry run and role reconciliation
     * @return the import results, or null if there was no metadata
     */
    public List<ImportResult> importConfigurationMetadata(ConfigurationMetadata configurationMetadata,
            PlatformChangeHandler platformChangeHandler, ImportMode importMode)
            throws ScrambleKeyMissingException, EncryptionFailureException {
        // Null input returns null, not an empty list, so callers can tell "no metadata" apart from
        // "metadata with no result-producing sections".
        if (configurationMetadata == null) {
            return null;
        }

        List<ImportResult> importResults = new ArrayList<>();
        // Flags set by the sections below are collected here and delivered to listeners only after
        // the transaction has finished, and only outside a dry run.
        ConfigChangeInfo changes = new ConfigChangeInfo();
        boolean dryRun = importMode == ImportMode.CONFIG_IMPORT_DRYRUN;
        // Dry runs ask for an outer context that may not be nested, while real imports allow
        // nesting. Either way, every section below runs in this single context and is committed or
        // rolled back together.
        boolean allowNestedOuterContexts = !dryRun;
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(allowNestedOuterContexts)) {
            // Read inside this transaction rather than from the cache, so the hashes the sections
            // set land on the row that this transaction saves or updates.
            Configuration currentConfiguration = ctxt.db.configuration.getCurrentConfiguration();
            if (currentConfiguration == null) {
                // A new row is not saved yet. The isTransient check near the end saves it once all
                // sections have set their hashes.
                currentConfiguration = new Configuration(logic.getSchemaFingerprint());
            }
            // Runs before every other section. Later sections therefore store their hashes on the
            // configuration that has just been reset to the new central id, and role matching
            // works against roles whose central ids were just cleared.
            if (configurationMetadata.centralId != null) {
                changeReplicationCentralId(ctxt.db, configurationMetadata.centralId, currentConfiguration);
            }
            // Each section follows the same rule: null means "not sent, leave as is", and a
            // present section is applied and its hash stored on currentConfiguration.
            if (configurationMetadata.keyConfiguration != null) {
                changes.shareableKeysUpdated = true;
                importResults.add(
                        importKeyConfigurationMetadata(configurationMetadata.keyConfiguration, currentConfiguration, dryRun));
            }
            // Certificate creation failures are logged and swallowed inside
            // createFootageSigningCaCert, so they never abort the rest of the import.
            if (configurationMetadata.createVmCaKeySpec != null) {
                createFootageSigningCaCert(configurationMetadata.createVmCaKeySpec);
            }
            if (configurationMetadata.agencyId != null) {
                importAgencyId(configurationMetadata.agencyId, currentConfiguration);
            }

            // The estate auth and mobile app policy sections do not take dryRun, so their settings
            // writes happen in every mode.
            if (configurationMetadata.estateAuth != null) {
                changes.companionAppCaKeysUpdated = true;
                importEstateAuthMetadata(configurationMetadata.estateAuth, currentConfiguration);
            }

            if (configurationMetadata.mobileAppConfigPolicy != null) {
                changes.mobileAppSettingsChanged = true;
                importMobileAppConfigPolicyMetadata(configurationMetadata.mobileAppConfigPolicy, currentConfiguration);
            }

            if (configurationMetadata.passwordComplexity != null) {
                changes.passwordComplexityUpdated = true;
                importResults.add(importPasswordComplexityMetadata(configurationMetadata.passwordComplexity,
                        currentConfiguration, dryRun));
            }

            if (configurationMetadata.deviceProfiles != null) {
                changes.deviceProfilesUpdated = true;
                // importDeviceProfileMetadata puts updated and deleted profiles into this map, so
                // the map must exist before that call. The other flags are set because the one
                // device-profile section also carries the timecode track, streaming server, global
                // profile settings and Bluetooth MAC range.
                changes.updatedDeviceProfiles = new HashMap<>();
                changes.timecodeTrackConfigChanged = true;
                changes.streamingServerConfigChanged = true;
                changes.globalDeviceProfileSettingsChanged = true;
                changes.bluetoothMacRangeChanged = true;
                importResults.add(importDeviceProfileMetadata(ctxt.db, configurationMetadata.deviceProfiles,
                        currentConfiguration, changes, dryRun));
            }

            if (configurationMetadata.roles != null) {
                changes.rolesUpdated = true;
                // Replication from the central site matches application roles by central role id.
                // File imports and dry runs match by role UUID, because that is the identity an
                // exported file carries.
                RoleMetadataReconciliationMode reconiliationMode = importMode == ImportMode.CVM_REPLICATION ?
                        RoleMetadataReconciliationMode.CENTRAL_ID : RoleMetadataReconciliationMode.UUID;
                importResults.add(
                        importRolesMetadata(ctxt.db, configurationMetadata.roles, currentConfiguration, reconiliationMode,
                                dryRun));
            }

            if (configurationMetadata.users != null) {
                // importUsersMetadata returns null when the user list is absent or empty. In that
                // case usersUpdated stays false even though the version number may still have been
                // advanced.
                changes.updatedUserOrGroupMap = importUsersMetadata(ctxt.db, configurationMetadata.users,
                        currentConfiguration);
                changes.usersUpdated = changes.updatedUserOrGroupMap != null;
            }

            if (configurationMetadata.wifiProfiles != null) {
                changes.wifiProfilesUpdated = true;
                importResults.add(importWifiProfileMetadata(ctxt.db, configurationMetadata.wifiProfiles,
                        currentConfiguration, dryRun));
            }

            if (configurationMetadata.vehicleNetworkProfiles != null) {
                changes.vehicleNetworkProfilesUpdated = true;
                importResults.add(importVehicleNetworkProfileMetadata(ctxt.db,
                        configurationMetadata.vehicleNetworkProfiles, currentConfiguration, dryRun));
            }

            if (configurationMetadata.customFields != null) {
                importResults.add(importCustomFieldsMetadata(configurationMetadata.customFields, currentConfiguration, dryRun));
            }

            if (configurationMetadata.footageDeletionPolicy != null) {
                changes.footageDeletionPolicyUpdated = true;
                importResults.add(importFootageDeletionPolicyMetadata(configurationMetadata.footageDeletionPolicy,
                        currentConfiguration, dryRun));
            }

            if (configurationMetadata.reportDeletionPolicy != null) {
                changes.reportsDeletionPolicyUpdated = true;
                importResults.add(importReportDeletionPolicyMetadata(configurationMetadata.reportDeletionPolicy,
                        currentConfiguration, dryRun));
            }

            if (configurationMetadata.exportDeletionPolicy != null) {
                changes.exportsDeletionPolicyUpdated = true;
                importResults.add(importExportDeletionPolicyMetadata(configurationMetadata.exportDeletionPolicy,
                        currentConfiguration, dryRun));
            }

            if (configurationMetadata.incidentDeletionPolicy != null) {
                changes.incidentsDeletionPolicyUpdated = true;
                importResults.add(importIncidentDeletionPolicyMetadata(configurationMetadata.incidentDeletionPolicy,
                        currentConfiguration, dryRun));
            }

            // A platform change request is ignored when no handler was given. It is applied
            // immediately, not tied to this transaction's commit.
            if (configurationMetadata.platformChangeRequest != null && platformChangeHandler != null) {
                platformChangeHandler.applyPlatformChangeRequest(configurationMetadata.platformChangeRequest, LOG.getName());
            }

            if (configurationMetadata.timeZoneId != null) {
                // The flag takes whatever TimeZoneUtil.configure returns, so it is only set when
                // configuring the zone reports a change.
                changes.timeZoneUpdated = TimeZoneUtil.configure(configurationMetadata.timeZoneId);
            }

            // Licences are applied only together with their validation, and both hashes are then
            // stored. Validation alone updates only the validation hash. Licences sent without
            // validation are not applied.
            if (configurationMetadata.cvmLicences != null && configurationMetadata.cvmLicenceValidation != null) {
                logic.licenceLogic()
                        .applyCvmLicences(configurationMetadata.cvmLicences, configurationMetadata.cvmLicenceValidation);
                currentConfiguration.setCvmLicencesHash(configurationMetadata.cvmLicences.getHash());
                currentConfiguration.setCvmLicenceValidationHash(configurationMetadata.cvmLicenceValidation.getHash());
            } else if (configurationMetadata.cvmLicenceValidation != null) {
                logic.licenceLogic().applyCvmLicenceValidationInfo(configurationMetadata.cvmLicenceValidation);
                currentConfiguration.setCvmLicenceValidationHash(configurationMetadata.cvmLicenceValidation.getHash());
            }

            if (configurationMetadata.deviceImages != null) {
                changes.deviceImagesUpdated = true;
                changes.deviceImageSettingsUpdated = true;
                importDeviceImagesMetadata(configurationMetadata.deviceImages, currentConfiguration);
            }

            if (configurationMetadata.playbackReasonPolicy != null) {
                changes.playbackReasonPolicyUpdated = true;
                importPlaybackReasonPolicyMetadata(configurationMetadata.playbackReasonPolicy, currentConfiguration);
            }

            if (configurationMetadata.userPairingProfileConfig != null) {
                // This flag comes from the consolidation result, so a pairing section that changes
                // nothing does not trigger listeners.
                changes.userPairingProfileChanged =
                        importUserPairingProfileMetadata(configurationMetadata.userPairingProfileConfig, currentConfiguration);
            }

            if (configurationMetadata.importProfiles != null) {
                changes.importProfilesUpdated = true;
                importResults.add(
                        importImportProfiles(ctxt.db, configurationMetadata.importProfiles, currentConfiguration));
            }

            if (configurationMetadata.exportProfiles != null) {
                changes.exportProfilesUpdated = true;
                importResults.add(
                        importExportProfiles(ctxt.db, configurationMetadata.exportProfiles, currentConfiguration));
            }

            if (configurationMetadata.autoIncidentCreation != null) {
                changes.autoIncidentCreationSettingsUpdated = true;
                importAutoIncidentCreationMetadata(configurationMetadata.autoIncidentCreation, currentConfiguration);
            }

            if (configurationMetadata.auditLogsDeletionPolicy != null) {
                changes.auditLogsDeletionPolicyUpdated = true;
                importResults.add(importAuditLogsDeletionPolicyMetadata(configurationMetadata.auditLogsDeletionPolicy,
                        currentConfiguration, dryRun));
            }

            if (configurationMetadata.vehicleConfigs != null) {
                // The assertion, checked only when the JVM runs with assertions enabled, states
                // that vehicle configs never arrive in a dry run. Their device work runs with the
                // enclosing Hibernate context suspended, so this transaction's rollback would not
                // cover it.
                assert !dryRun;
                importVehicleConfigMetadata(configurationMetadata.vehicleConfigs, currentConfiguration);
            }

            if (configurationMetadata.officerPreferences != null) {
                OfficerPreferencesConsolidationResult result =
                        importOfficerPreferencesMetadata(configurationMetadata.officerPreferences, currentConfiguration);
                // A null result means the section carried no preference list. Only a consolidation
                // that reports changes sets the listener flag.
                if (result != null) {
                    if (result.changes) {
                        changes.officerPreferencesUpdated = true;
                    }
                }
            }

            if (configurationMetadata.cvmReplicationConfiguration != null) {
                updateCvmReplicationConfiguration(configurationMetadata.cvmReplicationConfiguration,
                        currentConfiguration);
                changes.replicationSettingsUpdated = true;
            }

            if (configurationMetadata.apnConfiguration != null) {
                importApnConfiguration(configurationMetadata.apnConfiguration, currentConfiguration);
                changes.apnsUpdated = true;
            }

            if (configurationMetadata.createVmaSigningKeySpec != null) {
                createVmaSigningCert(configurationMetadata.createVmaSigningKeySpec);
            }

            // An existing row was loaded in this context. Only a row created at the start of this
            // import still needs an explicit save.
            if (currentConfiguration.isTransient()) {
                ctxt.db.configuration.save(currentConfiguration);
            }

            // Copied into an effectively final local so the commit callback can capture it.
            Configuration finalConfig = currentConfiguration;
            // Registered as a commit callback so the cache follows the row that was actually
            // committed rather than the in-progress object.
            ctxt.onCommit(() -> {
                cachedConfiguration = finalConfig;
            });

            if (dryRun) {
                // A dry run discards every database change the sections made in this context.
                // Sections that checked dryRun have also skipped their settings writes and
                // external calls.
                ctxt.rollback();
            } else {
                ctxt.commit();
            }
        }

        // Listeners are notified only once the transaction has completed
        if (!dryRun && changes.hasChanges()) {
            logic.fireConfigurationChanged(changes);
        }

        // Holds one entry per section that produces a result. Sections such as estate auth, mobile
        // app policy, device images and time zone contribute flags only.
        return importResults;
    }

    /**
     * Resets replication to an empty central id. The configuration is fetched, and created and
     * committed if missing, in a separate context before this context clears the role central ids
     * and resets it.
     */
    public void resetConfigurationStateWithoutCentralBaseStationId() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            changeReplicationCentralId(ctxt.db, "", getCurrentConfiguration());
            ctxt.commit();
        }
    }

    /**
     * Clears the central role id on every role that has one, so ids assigned by a previous central
     * station cannot match roles sent by the new one. The configuration is then reset with the new
     * id and the current schema fingerprint.
     */
    private void changeReplicationCentralId(PssDatabase db, String centralBasestationId,
            Configuration currentConfiguration) {
        LOG.info("Resetting replication state for new basestation %s", centralBasestationId);
        for (PssRole g : db.pssRoles.findAll()) {
            if (g.getCentralRoleId() != null) {
                g.setCentralRoleId(null);
            }
        }
        currentConfiguration.reset(centralBasestationId, logic.getSchemaFingerprint());
    }

    /**
     * @return import result with counts of added, updated, deleted and skipped keys
     */
    private ImportResult importKeyConfigurationMetadata(KeyConfigurationMetadata keyConfigurationMetadata,
            Configuration configurationVersions, boolean dryRun) {
        // Starts with every local shareable key. Each incoming key removes its match, so by the
        // end of the loop only keys absent from the metadata remain, and those are deleted.
        Map<String, Key> fingerprintsToKeys = new HashMap<>();
        ImportResult.ImportResultStats stats = new ImportResult.ImportResultStats();

        LOG.info("Importing %s replicated keys", keyConfigurationMetadata.getKeys().size());

        // Fingerprint match
        logic.shareableKeyLogic().findAllShareable(false, true)
                .forEach(key -> fingerprintsToKeys.put(key.getFingerprint(), key));

        // Key addition
        Key defaultKey = null;
        for (KeyMetadata key : keyConfigurationMetadata.getKeys()) {
            // Removing here also takes the matched key out of the description check below, so a
            // key never conflicts with itself.
            Key currentKey = fingerprintsToKeys.remove(key.getFingerprint());
            try {
                // Another key already using this description gets a random one
                Key matchedDescriptionKey = fingerprintsToKeys.values().stream()
                        .filter(k -> StringUtil.areEqual(k.getDescription(), key.getDescription())).findFirst().orElse(null);
                if (matchedDescriptionKey != null) {
                    if (!dryRun) {
                        logic.shareableKeyLogic()
                                .updateShareableKeyDescription(matchedDescriptionKey, UUID.randomUUID().toString());
                    }
                }
                if (currentKey != null) {
                    // Description
                    if (!StringUtil.areEqual(currentKey.getDescription(), key.getDescription())) {
                        if (!dryRun) {
                            logic.shareableKeyLogic().updateShareableKeyDescription(currentKey, key.getDescription());
                        }
                        stats.updated++;
                    }
                } else {
                    // In a dry run currentKey stays null for a new key, which is why the
                    // default-key check below is also skipped in dry runs.
                    if (!dryRun) {
                        currentKey = new Key(key.getDescription(), key.getKeyText().toCharArray(), true);
                        logic.shareableKeyLogic().addKey(currentKey, getAuditSession());
                    }
                    stats.added++;
                }
                // Default
                if (!dryRun) {
                    // Whichever processed key has the default fingerprint becomes defaultKey; if
                    // no incoming key has it, defaultKey stays null.
                    if (StringUtil.areEqual(currentKey.getFingerprint(), keyConfigurationMetadata.getDefaultKeyFingerprint())) {
                        defaultKey = currentKey;
                    }
                }
            } catch (InvalidKeyException | IOException e) {
                LOG.warn("Could not import key.", e);
                stats.skipped++;
            }
        }
        // Default
        if (!dryRun) {
            // Called even when defaultKey is null, so the default always follows the metadata,
            // including when no processed key carries the default fingerprint.
            logic.shareableKeyLogic().setDefaultShareableKey(defaultKey, getAuditSession());
        }

        // Key deletion
        for (Key deletedKey : fingerprintsToKeys.values()) {
            try {
                if (!dryRun) {
                    logic.shareableKeyLogic().deleteShareableKey(deletedKey, getAuditSession());
                }
                stats.deleted++;
            } catch (Throwable t) {
                LOG.error(t, "Failed to delete shareable key %s", deletedKey);
                stats.skipped++;
            }
        }

        // The hash is set in dry runs as well. The rollback at the end of the import discards it.
        configurationVersions.setKeyConfigurationHash(keyConfigurationMetadata.getHash());
        return new ImportResult(ConfigurationMetadataType.SHAREABLE_DEVICE_KEYS, false, null, stats);
    }

    private void importEstateAuthMetadata(CertificateConfigurationMetadata estateAuth,
            Configuration configurationVersions) {
        try {
            // Certificates and the footage-signing flag are applied only when the section marks
            // itself available, but the hash is stored in both cases. If the import throws, the
            // hash is not stored, so this section still differs from the sender's hash afterwards.
            if (estateAuth.isAvailable()) {
                LOG.info("Importing estate auth keys");
                logic.certificateLogic().importCvmMetadata(estateAuth);

                // Update footage signing
                updateSettings(settings -> settings.setDeviceFootageSigningEnabled(estateAuth.isFootageSigningEnabled()));
            }
            configurationVersions.setEstateAuthConfigurationHash(estateAuth.getHash());
        } catch (ScrambleKeyMissingException | GeneralSecurityException e) {
            // The failure is logged and not rethrown, so the remaining sections of the import
            // still run.
            LOG.error(e, "Failed to import estate auth metadata from CVM");
        }
    }

    private ImportResult importPasswordComplexityMetadata(
            PasswordComplexityConfigurationMetadata passwordComplexity, Configuration currentConfiguration, boolean dryRun) {
        LOG.info("Importing replicated password complexity");
        // In a dry run neither the complexity rules nor the two-factor and external-app settings
        // are written; only the hash is set on the configuration, which is then rolled back.
        if (!dryRun) {
            logic.passwordComplexityLogic().importMetadata(passwordComplexity);
            updateSettings(settings -> {
                settings.setTwoFactorAuthenticationType(passwordComplexity.getTfaType());
                settings.setExternalAppConfigEnabled(passwordComplexity.isExternalAppConfigEnabled());
            });
        }
        currentConfiguration.setPasswordComplexityHash(passwordComplexity.getHash());
        return new ImportResult(ConfigurationMetadataType.PASSWORD_COMPLEXITY, false, null);
    }

    private void importMobileAppConfigPolicyMetadata(MobileAppConfigPolicyMetadata metadata,
            Configuration currentConfiguration) {
        // There is no dry-run check here, so the mobile app settings are written in every import
        // mode.
        updateSettings(settings -> settings.setMobileAppSettings(metadata.getMobileAppSettings()));
        currentConfiguration.setMobileAppConfigPolicyHash(metadata.getHash());
    }

    /**
     * If the role list is null, no role is touched but the hash is still stored. Otherwise each
     * metadata/role pair from mapImportedRoles is updated, with its default device profiles looked
     * up by UUID. New roles are saved, and permission listeners are told only outside a dry run.
     */
    private ImportResult importRolesMetadata(PssDatabase db, RoleConfigurationMetadata roles,
            Configuration currentConfiguration, RoleMetadataReconciliationMode reconciliationMode, boolean dryRun) {
        // Import roles
        if (roles.getRoles() != null) {
            LOG.info("Importing %s replicated roles", roles.getRoles().size());

            List<PssRole> dbRoles = db.pssRoles.findAll();
            Map<RoleMetadata, PssRole> roleMap = mapImportedRoles(roles.getRoles(), dbRoles, reconciliationMode);
            for (Entry<RoleMetadata, PssRole> e : roleMap.entrySet()) {
                PssRole dbRole = e.getValue();
                RoleMetadata metadata = e.getKey();
                List<DeviceProfile> defaultDeviceProfiles = db.deviceProfiles
                        .findByUuids(metadata.getDefaultDeviceProfileUuids());
                metadata.updateEntity(dbRole, defaultDeviceProfiles, reconciliationMode);
                // Roles created by mapImportedRoles are transient and need saving. Matched roles
                // were loaded by this context.
                if (dbRole.isTransient()) {
                    db.pssRoles.save(dbRole);
                }
                if (!dryRun) {
                    logic.roleLogic().rolePermissionsUpdated(dbRole);
                }
            }
        }

        currentConfiguration.setRoleConfigurationHash(roles.getHash());
        return new ImportResult(ConfigurationMetadataType.ROLES, false, null);
    }

    /**
     * Pairs incoming roles with database roles in stages, removing matched entries after each
     * stage. The stages are: host roles by type, application roles by central id or UUID,
     * application roles by name, then new roles. For example, with database roles R1 "Ops" (uuid
     * U1) and R2 "Audit" (U2), and incoming "Audit"/U1 and "Ops"/U3 in UUID mode: R1 is matched by
     * UUID and renamed, "Ops" becomes a new role, and R2 is marked deleted because its name
     * clashes.
     */
    private Map<RoleMetadata, PssRole> mapImportedRoles(List<RoleMetadata> importRoles, List<PssRole> dbRoles,
            RoleMetadataReconciliationMode reconciliationMode) {

        final HashMap<RoleMetadata, PssRole> result = new HashMap<>();

        // map host only roles
        importRoles = new ArrayList<>(importRoles);
        nextImportRole:
        for (RoleMetadata ir : importRoles) {
            // Host roles (type other than NONE) are matched by type to the first database role of
            // that type. If none exists, a blank role of that type is created for updateEntity to
            // fill.
            if (ir.getGroupType() != PssRole.PssRoleType.NONE) {
                for (PssRole g : dbRoles) {
                    if (g.getRoleType() == ir.getGroupType()) {
                        result.put(ir, g);
                        continue nextImportRole;
                    }
                }
                // No host role to match - need to create one
                result.put(ir, new PssRole("", "", ir.getGroupType()));
            }
        }
        importRoles.removeAll(result.keySet());
        dbRoles.removeAll(result.values());

        // match application roles based on central id or uuid, depending on the reconciliation mode
        BiPredicate<RoleMetadata, PssRole> rolesMatch;
        switch (reconciliationMode) {
            case CENTRAL_ID:
                rolesMatch =
                        (RoleMetadata ir, PssRole g) -> g.getCentralRoleId() != null && g.getCentralRoleId() == ir.getCentralId();
                break;
            default:
                rolesMatch = (RoleMetadata ir, PssRole g) -> g.getRoleUuid() != null && g.getRoleUuid().equals(ir.uuid);
                break;
        }
        for (RoleMetadata ir : importRoles) {
            for (PssRole g : dbRoles) {
                // Only application roles (type NONE) take part in identity matching, so a host
                // role can never be claimed here by id.
                if (g.getRoleType() != PssRole.PssRoleType.NONE) {
                    continue;
                }
                if (rolesMatch.test(ir, g)) {
                    result.put(ir, g);
                    break;
                }
            }
        }
        importRoles.removeAll(result.keySet());
        dbRoles.removeAll(result.values());

        // match remaining app roles based on name
        for (RoleMetadata ir : importRoles) {
            for (PssRole g : dbRoles) {
                // Name matching ignores incoming roles marked deleted and database roles already
                // deleted. A deleted incoming role therefore never revives or deletes a role by
                // name.
                if (ir.getState() != PssRole.PssRoleState.DELETED && !g.isDeleted()) {
                    if (g.getRoleType() == PssRole.PssRoleType.NONE && StringUtil.areEqual(g.getName(), ir.getName())) {
                        result.put(ir, g);
                        break;
                    }
                }
            }
        }
        importRoles.removeAll(result.keySet());
        dbRoles.removeAll(result.values());

        // add remaining app roles that have not been deleted
        for (RoleMetadata ir : importRoles) {
            // An incoming deleted role with no match is dropped, because there is nothing local to
            // delete.
            if (ir.getState() != PssRole.PssRoleState.DELETED) {
                result.put(ir, new PssRole("", "", ir.getGroupType()));
            }
        }

        // delete roles that have a name conflict with a new group
        Set<String> newRoleNames = result.keySet().stream().filter(ir -> ir.state != PssRole.PssRoleState.DELETED)
                .map(ir -> ir.name).collect(Collectors.toSet());
        for (PssRole eclipsedRole : dbRoles) {
            if (!eclipsedRole.isDeleted() && !eclipsedRole.isAdmin() && newRoleNames.contains(eclipsedRole.getName())) {
                RoleMetadata rm = new RoleMetadata(eclipsedRole, RoleMetadataReconciliationMode.UUID);
                rm.state = PssRole.PssRoleState.DELETED;
                result.put(rm, eclipsedRole);
            }
        }

        return result;
    }

    /**
     * @return change info of the users touched by the import, or null if no users were imported
     */
    private Map<Long, ConfigChangeInfo.UserChangeInfo> importUsersMetadata(PssDatabase db,
            UserConfigurationMetadata users, Configuration currentConfiguration) {
        Map<Long, ConfigChangeInfo.UserChangeInfo> result = null;

        if (users.getUsers() != null && !users.getUsers().isEmpty()) {
            LOG.info("Importing %s replicated users", users.getUsers().size());

            MyUserMapper mapper = new MyUserMapper(db);
            for (UserOrGroupMetadata userMeta : users.getUsers()) {
                checkAuthenticationIdConflicts(db, userMeta);
                // A missing user is created only when the metadata user is not deleted. A deleted
                // user that does not exist locally resolves to null and is skipped.
                PssUserOrGroup user = mapper.getUser(userMeta.getUsername(), !userMeta.isDeleted(), userMeta.getType());
                if (user != null) {
                    userMeta.updateEntity(user, mapper);
                    user.addOriginFlag(PssUserOrGroup.OriginFlag.replicated);
                    passwordChecker.userSaved(user);
                }
            }
            // The mapper's map holds one change entry per user touched through getChangeInfo,
            // including placeholders created during this import.
            result = mapper.usersRequiringUpdate;
        }

        if (users.getCompletesReplicationToVersion() != null) {
            currentConfiguration.setLastUserVersionNumber(users.getCompletesReplicationToVersion());
        }

        return result;
    }

    /**
     * Only for plain users: another user whose username differs ignoring case and who holds the
     * same authentication id loses it, so the incoming user can claim it.
     */
    private void checkAuthenticationIdConflicts(PssDatabase db, UserOrGroupMetadata userMeta) {
        if (userMeta.getType() == PssUserOrGroup.PssUserType.USER) {
            PssUserOrGroup existingUser =
                    logic.userAndGroupLogic().findPssUserByAuthenticationId(userMeta.getAuthenticationId(), true, true);
            if (existingUser != null
                    && !StringUtil.areEqualIgnoringCase(existingUser.getUsername(), userMeta.getUsername())) {
                existingUser.setAuthenticationId(null);
                db.pssUsers.update(existingUser);
            }
        }
    }

    /**
     * Caches lookups for one import: roles by central id, loaded once at construction, and users
     * by lower-case name. It also records the per-user change info that importUsersMetadata
     * returns.
     */
    static class MyUserMapper implements UserOrGroupMetadata.Mapper {

        PssDatabase db;
        HashMap<Long, PssRole> groupByCentralId;
        HashMap<String, PssUserOrGroup> userByLowerUsername = new HashMap<>();
        HashMap<Long, ConfigChangeInfo.UserChangeInfo> usersRequiringUpdate = new HashMap<>();

        MyUserMapper(PssDatabase db) {
            this.db = db;
            this.groupByCentralId = new HashMap<>();
            for (PssRole group : db.pssRoles.findAll()) {
                if (group.getCentralRoleId() != null) {
                    groupByCentralId.put(group.getCentralRoleId(), group);
                }
            }
        }

        @Override
        public PssUserOrGroup getUser(String username, boolean createIfMissing, PssUserOrGroup.PssUserType defaultUserType) {
            // Wraps the name in a UserNameAdto with id 0 and blank fields, only so both overloads
            // share one lookup path.
            UserNameAdto userNameAdto = new UserNameAdto(0L, defaultUserType, username, "", false);
            return getUser(userNameAdto, createIfMissing);
        }

        @Override
        public PssUserOrGroup getUser(UserNameAdto userNameAdto, boolean createIfMissing) {
            // HashMap.computeIfAbsent stores nothing when the function returns null, so a user
            // that is missing and not created is looked up in the database again on the next
            // request.
            return userByLowerUsername.computeIfAbsent(PssUserOrGroup.getLowerUserName(userNameAdto.name), unl -> {
                PssUserOrGroup user = db.pssUsersAndGroups.findByNameLocked(userNameAdto.name, null, true);
                if (user == null && createIfMissing) {
                    // The new user is created in deleted state and saved at once, so it has an id
                    // and can be referenced. It is recorded as new in its change info; the
                    // caller's updateEntity then fills in its state.
                    user = new PssUserOrGroup(userNameAdto.type, Credentials.forAppUser(userNameAdto.name), "");
                    user.setDeleted();
                    db.pssUsers.save(user);
                    getChangeInfo(user).isNew = true;
                }
                return user;
            });
        }

        @Override
        public ConfigChangeInfo.UserChangeInfo getChangeInfo(PssUserOrGroup pug) {
            // Keyed by user id, so repeated calls for the same user return the same change entry.
            return usersRequiringUpdate.computeIfAbsent(pug.getId(), id -> {
                ConfigChangeInfo.UserChangeInfo uci = new ConfigChangeInfo.UserChangeInfo();
                uci.ug = pug;
                return uci;
            });
        }

        @Override
        public PssRole getRole(long centralRoleId) {
            // An unknown central id gets a deleted placeholder role named "Central group " plus
            // the id, saved and cached. Later references to that id within the import then resolve
            // to the same role instead of creating another.
            PssRole group = groupByCentralId.get(centralRoleId);
            if (group == null) {
                group = new PssRole("Central group " + centralRoleId, "auto created", PssRole.PssRoleType.NONE);
                group.setDeleted();
                group.setCentralRoleId(centralRoleId);
                db.pssRoles.save(group);
                groupByCentralId.put(centralRoleId, group);
            }
            return group;
        }

    }

    /**
     * Matches incoming profiles by UUID first, then by name, and creates new ones for the rest.
     * Local profiles left unmatched are stamped as deleted. For example, local (u1,"A"), (u2,"B"),
     * (u3,"C") and incoming (u1,"A"), (u9,"B"): u1 matches by UUID, "B" matches the u2 profile by
     * name, and u3 is stamped deleted.
     */
    private ImportResult importDeviceProfileMetadata(PssDatabase db,
            DeviceProfileConfigurationMetadata deviceProfiles, Configuration configurationVersions, ConfigChangeInfo changes,
            boolean dryRun) throws ScrambleKeyMissingException, EncryptionFailureException {


        List<DeviceProfileMetadata> incomingProfiles = deviceProfiles.getProfiles();
        Map<UUID, DeviceProfile> uuidToProfile = new HashMap<>();
        Map<String, DeviceProfile> nameToProfile = new HashMap<>();

        LOG.info("Importing %s replicated device profiles", incomingProfiles.size());

        // Collect UUIDs of incoming profiles for lookup when consolidating
        Set<UUID> incomingUuids = incomingProfiles.stream().map(dpm -> dpm.uuid).collect(Collectors.toSet());

        // Fill in map of current device profile UUIDs/names
        for (DeviceProfile dp : db.deviceProfiles.findAll()) {
            uuidToProfile.put(dp.getUuid(), dp);
            // Only profiles that will not be matched by UUID are candidates for a match by name
            if (!incomingUuids.contains(dp.getUuid())) {
                nameToProfile.put(dp.getName(), dp);
            }
        }

        // The loop to modify profiles
        for (DeviceProfileMetadata dp : incomingProfiles) {
            DeviceProfile profile = uuidToProfile.remove(dp.uuid);
            if (profile == null) {
                profile = nameToProfile.remove(dp.name);
                if (profile != null) {
                    uuidToProfile.remove(profile.getUuid()); // matched by name, so no longer a deletion candidate
                }
            }
            if (profile == null) {
                // Unmatched incoming profiles start from a default profile that updateProfile then
                // overwrites with the metadata values.
                profile = DeviceProfile.createDefault("new", DeviceProfileFamily.VB);
            }

            dp.updateProfile(profile);
            if (profile.isTransient()) {
                db.deviceProfiles.save(profile);
            } else {
                // Only existing profiles go into the change map. New profiles have just been saved
                // and are not listed as updated.
                changes.updatedDeviceProfiles.put(profile.getId(), profile);
            }
        }

        TimecodeTrackConfigAdto timecodeTrackConfig =
                TimecodeTrackMetadata.cleanup(deviceProfiles.getTimecodeTrackConfig());

        // Encryption runs before the dry-run check, so ScrambleKeyMissingException or
        // EncryptionFailureException from it ends a dry run as well as a real import.
        KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
        String encryptedPassword = encryptor.encrypt(deviceProfiles.getVehicleAdminPassword());
        if (!dryRun) {
            updateSettings(
                    settings -> settings.updateDeviceProfileConfigSettings(timecodeTrackConfig, // Timecode track config
                            deviceProfiles.getStreamingServerConfig(), // Streaming server config
                            deviceProfiles.getPartialChargeBattery(), // global device profile settings
                            deviceProfiles.isDeviceExpectConnectivityOnCharger(),
                            deviceProfiles.getDeviceConnectionLossRestartTime(),
                            deviceProfiles.getBluetoothMacRange(),
                            deviceProfiles.getDownloadOldestFilesFirst(),
                            encryptedPassword,
                            deviceProfiles.isShutdownWhenCharged()
                    ));
        }

        // What is left are the deleted profiles
        for (DeviceProfile dp : uuidToProfile.values()) {
            dp.setDeletionTimeStamp(new Date());
            changes.updatedDeviceProfiles.put(dp.getId(), dp);
        }

        configurationVersions.setDeviceProfilesHash(deviceProfiles.getHash());
        return new ImportResult(ConfigurationMetadataType.DEVICE_PROFILES, false, null);
    }

    /**
     * Matches only by UUID. Unmatched incoming profiles are created, and unmatched local ones are
     * stamped as deleted. If several profiles test as default, the last one wins; if none does,
     * null is passed as the default outside a dry run.
     */
    private ImportResult importWifiProfileMetadata(PssDatabase db, WifiProfileConfigurationMetadata wifiProfiles,
            Configuration configurationVersions, boolean dryRun) {
        Map<UUID, WifiProfile> uuidToProfile = new HashMap<>();

        LOG.info("Importing %s replicated wifi profiles", wifiProfiles.getProfiles().size());

        for (WifiProfile dp : db.wifiProfiles.findAll()) {
            uuidToProfile.put(dp.getUuid(), dp);
        }

        WifiProfile defaultProfile = null;
        for (WifiProfileMetadata dp : wifiProfiles.getProfiles()) {
            WifiProfile profile = uuidToProfile.remove(dp.uuid);
            if (profile == null) {
                profile = new WifiProfile();
            }
            dp.updateProfile(profile);
            if (profile.isTransient()) {
                db.wifiProfiles.save(profile);
            }
            if (wifiProfiles.isDefaultProfile(dp)) {
                defaultProfile = profile;
            }
        }
        // What is left are the deleted profiles
        for (WifiProfile dp : uuidToProfile.values()) {
            dp.setDeletionTimeStamp(new Date());
        }
        // Default profile
        if (!dryRun) {
            logic.setDefaultWifiProfile(defaultProfile, getAuditSession());
        }

        configurationVersions.setWifiProfilesHash(wifiProfiles.getHash());
        return new ImportResult(ConfigurationMetadataType.WIFI_PROFILES, false, null);
    }


    /**
     * Same reconciliation as for Wi-Fi profiles: UUID match, create otherwise, stamp leftovers as
     * deleted, and set the default outside a dry run, passing null when no profile tests as
     * default.
     */
    private ImportResult importVehicleNetworkProfileMetadata(PssDatabase db,
            VehicleNetworkProfileConfigurationMetadata vehicleNetworkProfiles, Configuration configurationVersions,
            boolean dryRun) {
        Map<UUID, VehicleNetworkProfile> uuidToProfile = new HashMap<>();

        LOG.info("Importing %s replicated vehicle network profiles", vehicleNetworkProfiles.getProfiles().size());

        for (VehicleNetworkProfile dp : db.vehicleNetworkProfiles.findAll()) {
            uuidToProfile.put(dp.getUuid(), dp);
        }

        VehicleNetworkProfile defaultProfile = null;
        for (VehicleNetworkProfileMetadata dp : vehicleNetworkProfiles.getProfiles()) {
            VehicleNetworkProfile profile = uuidToProfile.remove(dp.uuid);
            if (profile == null) {
                profile = VehicleNetworkProfile.create();
            }
            dp.updateProfile(profile);
            if (profile.isTransient()) {
                db.vehicleNetworkProfiles.save(profile);
            }
            if (vehicleNetworkProfiles.isDefaultProfile(dp)) {
                defaultProfile = profile;
            }
        }
        // What is left are the deleted profiles
        for (VehicleNetworkProfile dp : uuidToProfile.values()) {
            dp.setDeletionTimeStamp(new Date());
        }
        // Default profile
        if (!dryRun) {
            logic.setDefaultVehicleNetworkProfile(defaultProfile, getAuditSession());
        }

        configurationVersions.setVehicleNetworkProfilesHash(vehicleNetworkProfiles.getHash());
        return new ImportResult(ConfigurationMetadataType.VN_PROFILES, false, null);
    }

    private ImportResult importCustomFieldsMetadata(CustomFieldsConfigurationMetadata metadata,
            Configuration currentConfiguration, boolean dryRun) {

        // Outside a dry run, the incident, playback reason, share reason and access reason
        // families are always imported. Media fields are imported only when a media string is
        // present and the vault logic reports disabled. In a dry run nothing is imported and only
        // the hash is set.
        if (!dryRun) {
            logic.customFieldsLogic()
                    .importCustomFields(CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS, metadata.incidentStr, false, null,
                            getAuditSession(), false, false);
            // exclude import of media custom fields if Companion Vault is enabled
            if (metadata.mediaStr != null && !logic.ccVaultLogic().isEnabled()) {
                logic.customFieldsLogic().importCustomFields(CustomFieldFamily.MEDIA, metadata.mediaStr, false, null,
                        getAuditSession(), false, false);
            }
            logic.customFieldsLogic()
                    .importCustomFields(CustomFieldFamily.PLAYBACK_REASON, metadata.playbackReasonStr, false, null,
                            getAuditSession(), false, false);
            logic.customFieldsLogic().importCustomFields(CustomFieldFamily.SHARE_REASON, metadata.shareReasonStr, false, null,
                    getAuditSession(), false, false);
            logic.customFieldsLogic()
                    .importCustomFields(CustomFieldFamily.ACCESS_REASON, metadata.accessReasonStr, false, null,
                            getAuditSession(), false, false);
        }

        currentConfiguration.setCustomFieldsHash(metadata.getHash());
        return new ImportResult(ConfigurationMetadataType.CUSTOM_FIELDS, false, null);
    }

    private void importAutoIncidentCreationMetadata(AutoIncidentCreationConfigurationMetadata metadata,
            Configuration currentConfiguration) {
        // There is no dry-run check here, so the settings are replaced in every import mode.
        updateSettings(settings -> {
            AutoIncidentCreationSettings newSettings =
                    new AutoIncidentCreationSettings(metadata.enabled, metadata.wholeRecording,
                            metadata.autoIncidentCreationExpression);
            settings.updateAutoIncidentCreationSettings(newSettings);
        });

        currentConfiguration.setAutoIncidentCreationHash(metadata.getHash());
    }

    /**
     * Applies the given changes to a locked copy of the settings and saves them.
     */
    private void updateSettings(Consumer<Settings> updater) {
        // Each call takes its own settings lock and saves separately, so an import with several
        // settings sections performs several settings saves. The lock is released by
        // try-with-resources even if the updater throws.
        try (SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
            Settings settings = lockedSettings.getNew();
            updater.accept(settings);
            // Saved with getAuditSession, so these settings writes produce no audit records.
            logic.settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }
    }

    /**
     * Applies the given changes to the current configuration, creating it if missing, and commits them.
     */
    public void updateConfiguration(BiConsumer<Configuration, PssHibernateThreadContext> updater) {
        // Mirrors the creation logic of getCurrentConfiguration. The updater also receives the
        // open context, and the cache is replaced once the commit happens.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            Configuration config = ctxt.db.configuration.getCurrentConfiguration();
            if (config == null) {
                config = new Configuration(logic.getSchemaFingerprint());
                ctxt.db.configuration.save(config);
            }

            updater.accept(config, ctxt);

            Configuration finalConfig = config;
            ctxt.onCommit(() -> {
                cachedConfiguration = finalConfig;
            });

            ctxt.commit();
        }
    }

    private ImportResult importFootageDeletionPolicyMetadata(FootageDeletionPolicyConfigurationMetadata metadata,
            Configuration currentConfiguration, boolean dryRun) {
        if (!dryRun) {
            // The serialiser turns the grouped and default media-category policy strings from the
            // metadata into the restriction objects that the settings call expects.
            MetadataSerialiser serialiser = new MetadataSerialiser(MetadataGsonBuilder.createSimpleGson());
            updateSettings(config -> {

                // Footage deletion policy
                config.updateFootageDeletionPolicy(metadata.keepForSecsAfterRecord, metadata.keepForSecsAfterDownload,
                        metadata.keepForSecsAfterRemovedFromIncident, metadata.keepForSecsAfterDeleteRequested,
                        metadata.keepNonExportedFootage, metadata.keepRecordingFootage, metadata.forceDelete,
                        metadata.forceDeleteSecsAfterRecord, metadata.enableBookmarkedDeletions,
                        metadata.autoDeleteBookmarkedFootage, metadata.keepBookmarkedForSecsAfterRecord,
                        metadata.autoDeleteOffloadDate, metadata.protectFootageAfterRemovedFromIncident,
                        metadata.protectFootageAfterDeleteRequested, metadata.protectByCategory, metadata.selectedCategory,
                        serialiser.deserialiseGroupedMediaCategoryRestrictionsMetadata(
                                metadata.mediaCategorySpecificDeletionPolicies),
                        serialiser.deserialiseMediaCategoryRestrictionsMetadata(metadata.mediaCategoryDefaultDeletionPolicies));
                config.setVideosScheduledDeletedInSecs(metadata.videosScheduledDeletedInSecs);
            });
        }
        currentConfiguration.setFootageDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    private ImportResult importReportDeletionPolicyMetadata(ReportsDeletionPolicyConfigurationMetadata metadata,
            Configuration currentConfiguration, boolean dryRun) {
        if (!dryRun) {
            updateSettings(settings -> {
                // Reports deletion policy
                settings.updateReportSettings(metadata.reportsAutoDeleteMinAge, null, null, null, null);
            });
        }

        currentConfiguration.setReportsDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ConfigurationMetadataType.DELETION_POLICY, false, null);
    }


    private ImportResult importExportDeletionPolicyMetadata(ExportsDeletionPolicyConfigurationMetadata metadata,
            Configuration currentConfiguration, boolean dryRun) {
        if (!dryRun) {
            updateSettings(settings -> {
                // Exports deletion policy
                settings.updateExportsDeletionPolicy(metadata.autoDeleteExports, metadata.keepExportForSecs);
            });
        }

        currentConfiguration.setExportsDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    private ImportResult importIncidentDeletionPolicyMetadata(IncidentsDeletionPolicyConfigurationMetadata metadata,
            Configuration currentConfiguration, boolean dryRun) {
        if (!dryRun) {
            // As for footage, the serialiser decodes the category-specific protections, the
            // default protections and the retention period from their stored strings before they
            // are applied.
            MetadataSerialiser serialiser = new MetadataSerialiser(MetadataGsonBuilder.createSimpleGson());
            updateSettings(settings -> {
                // Incidents deletion policy
                settings.updateIncidentsDeletionPolicyUsesAdvancedConfig(metadata.configurationType,
                        metadata.notifyWhenIncidentsNearDeletion, metadata.selectedCategoryForProtection,
                        metadata.incidentRetentionLongPeriod,
                        serialiser.deserialiseGroupedIncidentCategoryRestrictionsMetadata(
                                metadata.incidentCategorySpecificDeletionProtections),
                        serialiser.deserialiseIncidentCategoryRestrictionsMetadata(
                                metadata.incidentCategoryDefaultDeletionProtections),
                        serialiser.deserialiseIncidentCategoryRestrictionMetadata(metadata.incidentRetentionPeriod));
            });
        }

        currentConfiguration.setIncidentsDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    private ImportResult importAuditLogsDeletionPolicyMetadata(AuditLogsDeletionPolicyConfigurationMetadata metadata,
            Configuration currentConfiguration, boolean dryRun) {
        if (!dryRun) {
            updateSettings(settings -> {
                // Audit logs deletion policy
                settings.updateAuditLogsDeletionPolicy(metadata.autoDeleteAuditLogs, metadata.keepAuditLogsForSecs,
                        metadata.autoAnnualDeleteAuditLogs, metadata.keepAuditLogsForAtLeastYears);
            });
        }

        currentConfiguration.setAuditLogsDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    private void importDeviceImagesMetadata(DeviceImagesConfigurationMetadata metadata,
            Configuration currentConfiguration) {
        // The sixth firmware setting is always passed as false. The images are imported next, and
        // none of these steps checks for a dry run.
        updateSettings(settings -> {
            settings.updateFirmwareSettings(metadata.isDeviceAutoUpgrade(), metadata.isDcAutoUpgrade(),
                    metadata.getDcAutoUpgradeWindowStartTime(), metadata.getDcAutoUpgradeWindowEndTime(),
                    metadata.isEcAutoUpgrade(), false, metadata.isVehicleAutoUpgrade());
        });
        logic.deviceLogic().images().importImagesMetadata(metadata.getImages());
        currentConfiguration.setDeviceImagesHash(metadata.getHash());
    }

    private void importPlaybackReasonPolicyMetadata(PlaybackReasonPolicyConfigurationMetadata metadata,
            Configuration currentConfiguration) {
        updateSettings(settings -> {
            settings.setPlaybackReasonRequiredSecsSinceRecorded(metadata.playbackReasonRequiredSecsSinceRecorded);
        });
        currentConfiguration.setPlaybackReasonPolicyHash(metadata.getHash());
    }

    private boolean importUserPairingProfileMetadata(UserPairingProfileConfigurationMetadata metadata,
            Configuration currentConfiguration) {

        // Consolidates with false as the second argument. The returned changes() result becomes
        // the userPairingProfileChanged listener flag.
        BtPairingConsolidationResult result = logic.deviceLogic().btPairingDbLogic()
                .consolidateIncomingPairingProfiles(metadata.getPairingProfiles(), false);
        // The replication version advances only when the section says it completes one; otherwise
        // the stored number is kept.
        if (metadata.getCompletesReplicationToVersion() != null) {
            currentConfiguration.setLastUserPairingVersionNumber(metadata.getCompletesReplicationToVersion());
        }
        return result.changes();
    }

    private ImportResult importImportProfiles(PssDatabase db, ImportProfileConfigurationMetadata importProfiles,
            Configuration currentConfiguration) {
        LOG.info("Importing %s replicated import profiles", importProfiles.getProfiles().size());
        List<ImportProfile> dbProfiles = db.importProfiles.findAll();
        ImportResult.ImportResultStats stats = new ImportResult.ImportResultStats();
        // Matches by exact name and updates or adds accordingly, but never deletes. New profiles
        // are also added to dbProfiles, so a second incoming profile with the same name updates
        // the first: two incoming "X" with none local give added 1 and updated 1.
        for (ImportProfileMetadata ip : importProfiles.getProfiles()) {
            // Match by name
            ImportProfile match = dbProfiles.stream().filter(dbp -> StringUtil.areEqual(ip.getName(), dbp.getName()))
                    .findAny().orElse(null);
            if (match != null) {
                // Update
                match.setProfile(ip.getProfile());
                match.setDescription(ip.getDescription());
                match.setAutomatic(ip.isAutomatic());
                match.setCommitFilePathTemplate(ip.getCommitFilePathTemplate());
                match.setConfirmFilePathTemplate(ip.getConfirmFilePathTemplate());
                match.setConfirmFileTemplate(ip.getConfirmFileTemplate());
                stats.updated++;
            } else {
                // Add
                match = new ImportProfile(ip.getName(), ip.getDescription(), ip.getProfile(), ip.isAutomatic(),
                        ip.getCommitFilePathTemplate(), ip.getConfirmFilePathTemplate(), ip.getConfirmFileTemplate());
                dbProfiles.add(match);
                stats.added++;
            }
            if (match.isTransient()) {
                db.importProfiles.save(match);
            }
        }
        currentConfiguration.setImportProfilesHash(importProfiles.getHash());
        return new ImportResult(ConfigurationMetadataType.IMPORT_PROFILES, false, null, stats);
    }

    private ImportResult importExportProfiles(PssDatabase db, ExportProfileConfigurationMetadata exportProfiles,
            Configuration currentConfiguration) {
        LOG.info("Importing %s replicated export profiles", exportProfiles.getProfiles().size());
        List<ExportProfile> dbProfiles = db.exportProfiles.findAll();
        ImportResult.ImportResultStats stats = new ImportResult.ImportResultStats();
        // The stats are counted before updateEntity runs. The export profile's own updateEntity
        // fills both new and matched profiles from the metadata.
        for (ExportProfileMetadata ip : exportProfiles.getProfiles()) {
            // Match by name
            ExportProfile currentProfile = dbProfiles.stream().filter(dbp -> StringUtil.areEqual(ip.getName(), dbp.getName()))
                    .findAny().orElse(null);
            if (currentProfile != null) {
                stats.updated++;
            } else {
                currentProfile = new ExportProfile();
                stats.added++;
            }

            ip.updateEntity(logic, db, currentProfile);

            if (currentProfile.isTransient()) {
                db.exportProfiles.save(currentProfile);
            }
        }
        currentConfiguration.setExportProfilesHash(exportProfiles.getHash());
        return new ImportResult(ConfigurationMetadataType.EXPORT_PROFILES, false, null, stats);
    }

    private void createFootageSigningCaCert(GenerateKeySpecAdto createFootageSigningCaKeySpec) {
        try {
            // The VDS client's sendCsr is passed as the callback that sends the certificate
            // signing request. Any failure, including interruption, is logged and not rethrown.
            logic.certificateLogic().footageSigningCertLogic()
                    .createSiteCertFromCvmKeySpec(createFootageSigningCaKeySpec, logic.getVdsClient()::sendCsr);
        } catch (InterruptedException e) {
            LOG.error(e, "Interrupted while creating footage signing CA certificate");
        } catch (Throwable t) {
            LOG.error(t, "Error creating footage signing CA certificate from CVM spec");
        }
    }

    private void createVmaSigningCert(GenerateKeySpecAdto createVmaSigningKeySpec) {
        try {
            // Same flow as the footage-signing CA certificate, but through the VMA certificate
            // logic.
            logic.certificateLogic().vmaCertLogic()
                    .createSiteCertFromCvmKeySpec(createVmaSigningKeySpec, logic.getVdsClient()::sendCsr);
        } catch (InterruptedException e) {
            LOG.error(e, "Interrupted while creating VMA signing certificate");
        } catch (Throwable t) {
            LOG.error(t, "Error creating VMA signing certificate from CVM spec");
        }
    }

    private void importAgencyId(String agencyId, Configuration currentConfiguration) {
        try {
            // UUID.fromString throws for a malformed id. The error is logged, and neither the
            // settings nor the configuration's agency id change. This is the only settings write
            // in this class that uses the SYSTEM audit session rather than getAuditSession.
            UUID uuid = UUID.fromString(agencyId);
            logic.settingsLogic().updateSettings(s -> s.setAgencyId(uuid), AuditSession.SYSTEM);
            currentConfiguration.setAgencyId(agencyId);
        } catch (Throwable t) {
            LOG.error(t, "Failed to import agency ID from CVM %s", agencyId);
        }
    }

    private void importVehicleConfigMetadata(VehicleConfigsMetadata vehicleConfigs,
            Configuration currentConfiguration) {
        if (vehicleConfigs.configs != null) {
            // Each controller is found or created and updated first. All are persisted only after
            // the loop, while the enclosing Hibernate context is suspended.
            try (SuspendedHibernateContext ignored = HibernateContext.suspendEnclosingContext()) {
                ArrayList<DeviceController> dcs = new ArrayList<>();

                for (VehicleConfigMetadata config : vehicleConfigs.configs) {
                    DeviceController dc = logic.deviceLogic().findOrAddDeviceController(config.did);
                    dc.handleCvmPushedVehicleConfigMetadata(config);
                    dcs.add(dc);
                }

                dcs.forEach(DeviceController::persistDeviceChangesIfAny);
            }

            // only update sequence from CVM if it was a continuous push
            if (currentConfiguration.getLastReceivedVehicleConfigSeqNo() >= vehicleConfigs.prevSeqNo) {
                currentConfiguration.setLastReceivedVehicleConfigSeqNo(vehicleConfigs.maxSeqNo);
            }
        }
    }

    private OfficerPreferencesConsolidationResult importOfficerPreferencesMetadata(
            OfficerPreferencesConfigurationMetadata officerPreferences, Configuration currentConfiguration) {
        // A null preference list returns null and leaves the version number unchanged.
        if (officerPreferences.getOfficerPreferences() != null) {
            OfficerPreferencesConsolidationResult result = logic.userAndGroupLogic()
                    .consolidateIncomingOfficerPreferences(officerPreferences.getOfficerPreferences(), false);
            if (officerPreferences.getCompletesReplicationToVersion() != null) {
                currentConfiguration.setLastOfficerPreferencesVersionNumber(
                        officerPreferences.getCompletesReplicationToVersion());
            }
            return result;
        }
        return null;
    }

    private void updateCvmReplicationConfiguration(CvmReplicationConfigurationMetadata configurationMetadata,
            Configuration currentConfiguration) {
        // The replication configuration object is stored before the CA configuration is applied. A
        // CA import error is logged and does not stop the hash from being stored.
        currentConfiguration.setCvmReplicationConfiguration(configurationMetadata.getCvmReplicationConfiguration());
        applyCvmVmCaConfiguration(configurationMetadata.getVmCaConfiguration());
        currentConfiguration.setCvmReplicationConfigurationHash(configurationMetadata.getHash());
    }

    private void applyCvmVmCaConfiguration(CvmVmaCaConfiguration cvmVmaCaConfiguration) {
        // A missing CA configuration is skipped. Security errors during its import are logged and
        // not rethrown.
        if (cvmVmaCaConfiguration == null) {
            return;
        }
        try {
            // import site CA certs from the CVM
            logic.certificateLogic().vmaCertLogic().importCvmMetadata(cvmVmaCaConfiguration);
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to import VM CA metadata from CVM");
        }
    }

    private void importApnConfiguration(ApnConfigurationMetadata apnConfiguration, Configuration currentConfiguration) {
        LOG.info("Importing %s replicated APNs", apnConfiguration.getApns().size());
        // The whole APN list is handed to the APN logic, and the section hash is then stored.
        logic.apnLogic().importApnMetadata(apnConfiguration.getApns());
        currentConfiguration.setApnsHash(apnConfiguration.getHash());
    }

    public boolean areKeysReplicatedFromCvm() {
        // Reads from the cached configuration, so the answer reflects the last committed import.
        // It is true only while the VDS connect setting is on and the stored replication
        // configuration has replicateKeys set.
        CvmReplicationConfiguration cvmReplicationConfiguration = getCvmReplicationConfiguration();
        return logic.getSettings().getVdsConnectToServer() && cvmReplicationConfiguration != null &&
                cvmReplicationConfiguration.replicateKeys;
    }

    public boolean canCvmIssueCertificates() {
        // False when the VDS connection is off or no replication configuration has been stored;
        // otherwise the stored canIssueVmaCaCerts flag decides.
        if (!logic.getSettings().getVdsConnectToServer()) {
            return false;
        }
        CvmReplicationConfiguration cvmReplicationConfiguration = getCvmReplicationConfiguration();
        if (cvmReplicationConfiguration == null) {
            return false;
        }
        return cvmReplicationConfiguration.canIssueVmaCaCerts;
    }

    private CvmReplicationConfiguration getCvmReplicationConfiguration() {
        // May hit the database on the first call, through getCachedCurrentConfiguration.
        Configuration configuration = getCachedCurrentConfiguration();
        return configuration.getCvmReplicationConfiguration();
    }

    private AuditSession getAuditSession() {
        // Do not change this to SYSTEM without checking consequences. We do not want to store audit records for replicated settings.
        return AuditSession.NO_AUDIT;
    }

    public ReplicationState getReplicationState() {
        return replicationState;
    }

    public void notifyVaultOfMetadataChangeLater() {
        // Schedules the deferred task only if a change is pending and none is already scheduled.
        // For example, three calls within the hour produce one task, which later runs
        // recordNotifyableChangeAndNotifyVault.
        synchronized (replicationState.getMutex()) {
            if (deferredReplicationTask == null && replicationState.isChangePending()) {
                deferredReplicationTask = logic
                        .scheduleLongTask(this::recordNotifyableChangeAndNotifyVault, DEFERRED_REPLICATION_MINS,
                                TimeUnit.MINUTES);
            }
        }
    }

    public void recordNotifyableChangeAndNotifyVault() {
        // Records the change and clears any deferred task under the same mutex. When the scheduled
        // task itself runs this, cancel(false) does not interrupt it, and nulling the field lets
        // the next notifyVaultOfMetadataChangeLater schedule again.
        synchronized (replicationState.getMutex()) {
            replicationState.metadataChangeOccurred();
            cancelDeferredMetadataReplicationTask();
        }
    }

    private void cancelDeferredMetadataReplicationTask() {
        if (deferredReplicationTask != null) {
            deferredReplicationTask.cancel(false);
            deferredReplicationTask = null;
        }
    }

    /**
     * Within this class, every result is built with isError false and a null errorKey. equals and
     * hashCode compare only the type, so the results of the footage, report, export, incident and
     * audit-log deletion policy sections, which all use DELETION_POLICY, compare equal.
     */
    public static class ImportResult {
        public ConfigurationMetadataType type;
        public boolean isError;
        public String errorKey;
        public ImportResultStats stats;

        ImportResult(ConfigurationMetadataType type, boolean isError, String errorKey) {
            this(type, isError, errorKey, null);
        }

        ImportResult(ConfigurationMetadataType type, boolean isError, String errorKey, ImportResultStats stats) {
            this.type = type;
            this.isError = isError;
            this.errorKey = errorKey;
            this.stats = stats;
        }

        /**
         * Stays null under the three-argument constructor. Only the shareable key, import profile
         * and export profile results carry counts here.
         */
        public static class ImportResultStats {
            public int added;
            public int updated;
            public int deleted;
            public int skipped;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImportResult that = (ImportResult) o;
            return type == that.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type);
        }
    }

}
