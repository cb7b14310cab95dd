/*
 * Replicates this server's configuration to each connected VDS site. For every site session, a
 * SessionReplicationState compares the hashes and compat versions the site reported with metadata
 * built here. It turns each difference into a bit of an await mask and sends one
 * ConfigurationMetadata chunk at a time, kicking itself again when each send completes. The outer
 * class holds the state that all sessions share: the auto-sync mask taken from settings, the
 * enabled pluggable replicators, and lazily built metadata caches. Server config, licence and
 * crypto-key events clear those caches. Those events, replicator data changes and an hourly
 * licence-validation check all run as executor tasks that end in resyncAll, which kicks every
 * valid session.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.AutoIncidentCreationConfigurationMetadata;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.CustomFieldsConfigurationMetadata;
import com.albenex.pss.manager.metadata.CvmLicenceValidationMetadata;
import com.albenex.pss.manager.metadata.CvmLicencesMetadata;
import com.albenex.pss.manager.metadata.DeviceImagesConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.ExportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.FootageDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.IncidentsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.KeyConfigurationMetadata;
import com.albenex.pss.manager.metadata.MobileAppConfigPolicyMetadata;
import com.albenex.pss.manager.metadata.PasswordComplexityConfigurationMetadata;
import com.albenex.pss.manager.metadata.ReportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleMetadataReconciliationMode;
import com.albenex.pss.manager.metadata.VehicleNetworkProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.WifiProfileConfigurationMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.platform.PlatformChangeRequest;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.platform.PlatformKey;
import com.albenex.pss.platform.PlatformKeyUtil;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Keeps the configuration of connected VDS sites in sync with this server.
 * Different kinds of configuration are synchronised individually.
 */
public class VdsSiteConfigReplicationManager
{
    /**
     * Passed to the site controller when the site reports no version of its own.
     */
    private static final String DEFAULT_SITE_VERSION = "?";
    private static final Log LOG = Log.makeLog();

    /**
     * Each flag is a distinct power of two naming one kind of replicated data, so sets of kinds
     * combine with | and are tested with &. The same bits appear in autoSyncMask, supportedMask,
     * incompatibleMask and awaitSyncMask; for example ROLES | PW_COMPLEXITY is 4 | 32 = 36.
     */
    private static final int CENTRAL_ID = 1; // 0b000000000000000000000000000001
    private static final int SHAREABLE_KEYS = 2; // 0b000000000000000000000000000010
    private static final int ROLES = 4; // 0b000000000000000000000000000100
    private static final int USERS = 8; // 0b000000000000000000000000001000
    private static final int PW_COMPLEXITY = 32; // 0b000000000000000000000000100000
    private static final int DEV_PROFILES = 64; // 0b000000000000000000000001000000
    private static final int WIFI_PROFILES = 128; // 0b000000000000000000000010000000
    private static final int CUSTOM_FIELDS = 256; // 0b000000000000000000000100000000
    private static final int DELETION_POLICY_FOOTAGE = 512; // 0b000000000000000000001000000000
    private static final int DELETION_POLICY_REPORTS = 1024; // 0b000000000000000000010000000000
    private static final int DELETION_POLICY_EXPORTS = 2048; // 0b000000000000000000100000000000
    private static final int DELETION_POLICY_INCIDENTS = 4096; // 0b000000000000000001000000000000
    /**
     * Never placed in autoSyncMask; checkVersions sets this await bit whenever the site reports
     * platform info whose estate or support key does not match what this server needs.
     */
    private static final int PLATFORM_KEYS = 8192; // 0b000000000000000010000000000000
    /**
     * Also outside autoSyncMask: awaited whenever the site reports a time zone that differs from
     * this server's current zone.
     */
    private static final int TIME_ZONE = 16384; // 0b000000000000000100000000000000
    /**
     * Never awaited and never sent. It only takes part in the incompatibility check: it is always
     * in autoSyncMask after a recompute, and each session puts it in either its supported or its
     * incompatible mask.
     */
    private static final int DELETE_FOOTAGE_AFTER_DOWNLOAD = 32768; // 0b000000000000001000000000000000
    /**
     * Licence and licence validation bits are checked for every site that reports them, with no
     * setting in autoSyncMask needed.
     */
    private static final int LICENCES = 65536; // 0b000000000000010000000000000000
    private static final int LICENCE_VALIDATION = 131072; // 0b000000000000100000000000000000
    private static final int DEVICE_IMAGES = 262144; // 0b000000000001000000000000000000
    private static final int ESTATE_AUTH_KEYS = 524288; // 0b000000000010000000000000000000
    private static final int MOBILE_APP_CONFIG_POLICY = 2097152; // 0b000000001000000000000000000000
    private static final int USER_PAIRING_PROFILE_CONFIG = 4194304;
    private static final int AUTO_INCIDENT_CREATION = 8388608;
    private static final int VMCA_SITE_CA_CERT = 33554432;
    private static final int AGENCY_ID = 67108864; // 0b000100000000000000000000000000
    private static final int VN_PROFILES = 134217728;

    private final Logic logic;
    /**
     * Most replication work runs as tasks on this executor, including listener work, session
     * kicks, data-change resyncs and the hourly licence check; unitTest_setExecutor can swap it.
     */
    private ScheduledExecutorService executor;
    /**
     * Set by shutdown. Queued listener tasks and every session kick check it and do nothing once
     * it is set.
     */
    private boolean isShutdown;
    /**
     * Created and registered with the server by the first computeEnabledReplicators call, then
     * removed again by shutdown.
     */
    private MyServerListener listener;

    // Replication strategies
    private final ConfigElementReplicatorFactory replicatorFactory;
    /**
     * Stays null until the first computeEnabledReplicators call, so it also marks whether the
     * listener has been registered and whether shutdown has replicators to stop.
     */
    private List<ConfigElementReplicator> allReplicators;
    /**
     * Replaced by a new list on every recompute and never changed in place, so sessions can detect
     * a recompute by identity. It starts empty so the listener's filter works before any
     * replicator exists.
     */
    private List<ConfigElementReplicator> enabledReplicators = List.of();

    // Cached metadata
    private String cachedBasestationId;
    /**
     * Each cached field holds metadata built by metadataManager, or null when stale; the matching
     * getter rebuilds it on next use, and the config listener nulls whichever fields its changes
     * affect.
     */
    private KeyConfigurationMetadata cachedKeyMetadata;
    private CertificateConfigurationMetadata cachedCertificateMetadata;
    private RoleConfigurationMetadata cachedRoleMetadata;
    private PasswordComplexityConfigurationMetadata cachedPasswordComplexityMetadata;
    /**
     * Keyed by the site's device profile compat version, because sites at different compat levels
     * need differently built metadata; any relevant change clears every entry at once.
     */
    private Map<Integer, DeviceProfileConfigurationMetadata> cachedDeviceProfileMetadata = new HashMap<>();
    private WifiProfileConfigurationMetadata cachedWifiProfileMetadata;
    private VehicleNetworkProfileConfigurationMetadata cachedVehicleNetworkProfileMetadata;
    /**
     * Keyed by custom fields compat version for the same reason as the device profile cache; a
     * custom fields change replaces the whole map.
     */
    private Map<Integer, CustomFieldsConfigurationMetadata> cachedCustomFieldsMetadata = new HashMap<>();
    private FootageDeletionPolicyConfigurationMetadata cachedFootageDeletionPolicyMetadata;
    private ReportsDeletionPolicyConfigurationMetadata cachedReportsDeletionPolicyMetadata;
    private ExportsDeletionPolicyConfigurationMetadata cachedExportsDeletionPolicyMetadata;
    private IncidentsDeletionPolicyConfigurationMetadata cachedIncidentsDeletionPolicyMetadata;
    private DeviceImagesConfigurationMetadata cachedDeviceImagesMetadata;
    /**
     * Both licence caches are dropped together when licensed features change; the validation one
     * is also dropped by the hourly timer once it is out of date.
     */
    private CvmLicencesMetadata cachedCvmLicencesMetadata;
    private CvmLicenceValidationMetadata cachedCvmLicenceValidationMetadata;
    private MobileAppConfigPolicyMetadata cachedMobileAppConfigMetadata;
    private AutoIncidentCreationConfigurationMetadata cachedAutoIncidentCreationMetadata;
    /**
     * Holds the live footage-signing certificate's thumbprint, or an empty marker when there is
     * none so the lookup is not repeated; getVmCaIssuerThumbprint reports the marker as null.
     */
    private String cachedVmCaIssuerThumbprint;
    private String cachedAgencyId;
    /**
     * Set back to null when a changed user or group turns out to be a group; the group check in
     * the config listener runs only while this is non-null.
     */
    private Boolean cachedUserGroupExist;
    
    /**
     * Kinds this server is configured to replicate automatically, rebuilt from settings by
     * computeEnabledReplicators and shared by every session's checkVersions.
     */
    private int autoSyncMask;

    /**
     * Hourly task created by the first licence-validation metadata build and cancelled by
     * shutdown; it is never created twice.
     */
    private ScheduledFuture<?> checkCvmLicenceValidationTimer;

    /**
     * Shared by all sessions: the listener passes user changes to it, and each session's user
     * tracker is linked to it.
     */
    private final UserIncrementalConfigVersionInfo.UserIncrementalConfigGlobalInfo userGlobalInfo = new UserIncrementalConfigVersionInfo.UserIncrementalConfigGlobalInfo();
    /**
     * Shared pairing-profile counterpart of userGlobalInfo, told of pairing profile changes and
     * linked to each session's pairing tracker.
     */
    private final BtPairingIncrementalConfigVersionInfo.BtPairingIncrementalConfigGlobalInfo userPairingGlobalInfo = new BtPairingIncrementalConfigVersionInfo.BtPairingIncrementalConfigGlobalInfo();


    /**
     * Source of every piece of cached metadata; built once in the constructor from the same logic
     * object.
     */
    private final ConfigMetadataManager metadataManager;

    /**
     * Turns server events into cache invalidation and resyncs. Each handler passes its work to the
     * executor, so the caller returns at once and all cache changes happen on executor tasks.
     */
    private class MyServerListener
        implements PssServerListener.ConfigChangeListener, PssServerListener.DynamicLicenceStateListener, PssServerListener.CryptoKeyStateChangeListener
    {
        @Override
        public void configurationChanged(ConfigChangeInfo changes)
        {
            // Only take action if any of our replicators are affected, or if any settings which affect replicated data have changed.
            // Otherwise we have no further work to do.
            if (enabledReplicators.stream().anyMatch(r -> r.isAffectedByConfigChange(changes))  
                    || changes.replicationSettingsUpdated 
                    || changes.shareableKeysUpdated
                    || changes.rolesUpdated
                    || changes.usersUpdated
                    || changes.deviceProfilesUpdated
                    || changes.wifiProfilesUpdated
                    || changes.vehicleNetworkProfilesUpdated
                    || changes.passwordComplexityUpdated
                    || changes.tfaTypeUpdated
                    || changes.externalAppConfigEnabledChanged
                    || changes.customFieldsUpdated
                    || changes.footageDeletionPolicyUpdated
                    || changes.reportsDeletionPolicyUpdated
                    || changes.exportsDeletionPolicyUpdated
                    || changes.incidentsDeletionPolicyUpdated
                    || changes.deviceImagesUpdated
                    || changes.deviceImageSettingsUpdated
                    || changes.vdsSynchroniseSiteClocksUpdated
                    || changes.companionAppCaKeysUpdated
                    || changes.timecodeTrackConfigChanged
                    || changes.streamingServerConfigChanged
                    || changes.mobileAppSettingsChanged
                    || changes.globalDeviceProfileSettingsChanged 
                    || changes.userPairingProfileChanged
                    || changes.autoIncidentCreationSettingsUpdated
                    || changes.footageSigningTrustAnchorsChanged
                    || changes.activeFootageSigningCaChanged
                    || changes.footageSigningEnabledChanged
                    || changes.deviceMaintenanceDockedEnabledChanged
                    || changes.deviceScheduledMaintenanceEnabledChanged
                    || changes.deviceScheduledMaintenanceHourChanged
                    || changes.agencyIdChanged
                    || changes.deviceSecurityChanged
                    || changes.vmaTrustAnchorsChange)
            {
                // Only the filter above runs in the caller. Everything below runs later on the
                // executor, which is why the shutdown flag is checked again first.
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isShutdown)
                        {
                            return;
                        }

                        // Starts true when replication settings changed. The replicator handlers
                        // and the checks below may set it, and the recompute then runs once, after
                        // every cache has been cleared.
                        MutableBoolean recomputeEnabledReplicators = new MutableBoolean(changes.replicationSettingsUpdated);

                        // Let the enabled replicators react to the change; they may ask for the enabled set to be recomputed.
                        enabledReplicators.forEach(r -> r.handleConfigChange(changes, recomputeEnabledReplicators));

                        // Clear any cached sources of replicated data which affect us.

                        if (changes.shareableKeysUpdated)
                        {
                            cachedKeyMetadata = null;
                        }

                        if (changes.rolesUpdated)
                        {
                            cachedRoleMetadata = null;
                        }

                        if (changes.usersUpdated)
                        {
                            // Users are tracked through the shared incremental info rather than a
                            // cached metadata object, so the change is passed to it directly.
                            userGlobalInfo.configurationChanged(changes);
                            ReplicatableVersionNumber.replicationWillHappenSoon(logic::getContext);

                            // A group was updated, so the enabled replicators may need recomputing.
                            if (changes.updatedUserOrGroupMap != null && cachedUserGroupExist != null)
                            {
                                // Only a change to a group, not to a plain user, clears the group
                                // flag. When users are auto-synced, it also forces the enabled
                                // replicators to be recomputed.
                                if (changes.updatedUserOrGroupMap.values().stream().anyMatch(uci -> uci.ug.isGroup()))
                                {
                                    cachedUserGroupExist = null;
                                    if ((autoSyncMask & USERS) != 0)
                                    {
                                        recomputeEnabledReplicators.setTrue();
                                    }
                                }
                            }
                        }

                        // Two-factor type and external app config changes invalidate the same
                        // password complexity cache as a complexity change does.
                        if (changes.passwordComplexityUpdated
                            || changes.tfaTypeUpdated
                            || changes.externalAppConfigEnabledChanged)
                        {
                            cachedPasswordComplexityMetadata = null;
                        }

                        // Device profile metadata is cached per compat version, and any of these
                        // changes discards every version so each is rebuilt on next use.
                        if (changes.deviceProfilesUpdated 
                        		|| changes.timecodeTrackConfigChanged
                        		|| changes.streamingServerConfigChanged
                        		|| changes.globalDeviceProfileSettingsChanged
                        		|| changes.deviceSecurityChanged)
                        {
                            cachedDeviceProfileMetadata.clear();
                        }

                        if (changes.wifiProfilesUpdated)
                        {
                            cachedWifiProfileMetadata = null;
                        }

                        if (changes.vehicleNetworkProfilesUpdated)
                        {
                            cachedVehicleNetworkProfileMetadata = null;
                        }

                        if (changes.customFieldsUpdated)
                        {
                            // A new map has the same effect as clearing the old one: each compat
                            // version is rebuilt on demand.
                            cachedCustomFieldsMetadata = new HashMap<>();
                        }

                        if (changes.footageDeletionPolicyUpdated)
                        {
                            cachedFootageDeletionPolicyMetadata = null;
                        }

                        if (changes.reportsDeletionPolicyUpdated)
                        {
                            cachedReportsDeletionPolicyMetadata = null;
                        }

                        if (changes.exportsDeletionPolicyUpdated)
                        {
                            cachedExportsDeletionPolicyMetadata = null;
                        }

                        if (changes.incidentsDeletionPolicyUpdated)
                        {
                            cachedIncidentsDeletionPolicyMetadata = null;
                        }

                        if (changes.deviceImagesUpdated
                            || changes.deviceImageSettingsUpdated)
                        {
                            cachedDeviceImagesMetadata = null;
                        }
                        
                        // The certificate cache backs the estate auth metadata, so CA key, trust
                        // anchor and signing changes all force it to be rebuilt.
                        if (changes.companionAppCaKeysUpdated
                            || changes.footageSigningTrustAnchorsChanged
                            || changes.footageSigningEnabledChanged
                            || changes.vmaTrustAnchorsChange)
                        {
                            cachedCertificateMetadata = null;
                        }

                        if (changes.mobileAppSettingsChanged)
                        {
                            cachedMobileAppConfigMetadata = null;
                        }

                        if (changes.userPairingProfileChanged)
                        {
                            // Pairing profiles, like users, go through their shared incremental
                            // info instead of a cached object.
                            userPairingGlobalInfo.configurationChanged(changes);
                            ReplicatableVersionNumber.replicationWillHappenSoon(logic::getContext);
                        }

                        if (changes.autoIncidentCreationSettingsUpdated)
                        {
                            cachedAutoIncidentCreationMetadata = null;
                        }

                        // A new active CA or a signing toggle changes the issuer thumbprint. It
                        // can also change whether VMCA_SITE_CA_CERT belongs in autoSyncMask, since
                        // that depends on whether certificates can be signed right now, hence the
                        // recompute.
                        if (changes.activeFootageSigningCaChanged
                            || changes.footageSigningEnabledChanged)
                        {
                            cachedVmCaIssuerThumbprint = null;
                            recomputeEnabledReplicators.setTrue();
                        }
                        
                        if (changes.agencyIdChanged)
                        {
                        	cachedAgencyId = null;
                        }

                        // The recompute comes before the resync so that sessions pick up the new
                        // enabledReplicators list and autoSyncMask.
                        if (recomputeEnabledReplicators.isTrue())
                        {
                            computeEnabledReplicators();
                        }

                        // A change to the clock sync setting resets every site connection instead
                        // of resyncing the current sessions in place.
                        if (changes.vdsSynchroniseSiteClocksUpdated)
                        {
                            logic.vdsLogic().getSiteManager().resetAllSiteConnections();
                        }
                        else
                        {
                            resyncAll();
                        }
                    }
                });
            }
        }

        /**
         * Runs on the executor. Both licence caches are dropped, so licences and their validation
         * are rebuilt and compared with each site on the resync.
         */
        @Override
        public void licensedFeaturesChanged()
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    cachedCvmLicencesMetadata = null;
                    cachedCvmLicenceValidationMetadata = null;
                    resyncAll();
                }
            });
        }

        /**
         * A recovered key may change the estate auth certificates, so that cache is dropped before
         * every site is resynced.
         */
        @Override
        public void cryptoKeyRecovered()
        {
            executor.execute(() ->
            {
                cachedCertificateMetadata = null;
                resyncAll();
            });
        }

        /**
         * Nothing here needs to finish before the key reset, so completion is signalled straight
         * away on the caller's thread.
         */
        @Override
        public void cryptoKeyResetting(Runnable onDone)
        {
            onDone.run();
        }
    }

    /**
     * Per-session replication state, attached to the session by setupClientSession. The site's
     * reported versions are kept and updated in place: each chunk builder writes the hash it just
     * sent, so the next checkVersions finds them equal. supportedMask and incompatibleMask are
     * fixed at construction, while awaitSyncMask is rebuilt on every kick.
     */
    public class SessionReplicationState
    {
        private final VdsSiteController site;
        private final VdsClientSession session;
        private final ConfigurationVersionMetadata siteConfigVersions;
        /**
         * The enabledReplicators list the site replicators were last built from, compared by
         * identity to spot a recompute.
         */
        private List<ConfigElementReplicator> siteReplicatorsSource;
        /**
         * Built from siteReplicatorsSource in the same order, leaving out any replicator the
         * site's versions do not support.
         */
        private List<ConfigElementSiteReplicator> siteReplicators;
        /**
         * Kinds the site reported at a usable compat level. A kind in neither this nor
         * incompatibleMask was not reported at all.
         */
        private int supportedMask;
        /**
         * Kinds the site reported at an unusable compat level. It also holds
         * DELETE_FOOTAGE_AFTER_DOWNLOAD when the account needs that and the site lacks it.
         */
        private int incompatibleMask;

        /**
         * Kinds whose local data differs from the site's record. checkVersions rebuilds it from
         * zero, and each chunk builder clears the bits it covers.
         */
        private int awaitSyncMask;
        /**
         * True while a chunk is in flight. It keeps each session to one send at a time and is
         * cleared by the send callback or by a failed start.
         */
        private boolean sending;
        
        /**
         * Per-session trackers for users and pairing profiles, which checkVersions asks through
         * requiresSync instead of comparing a single hash.
         */
        private final IncrementalConfigVersionInfo userVersionInfo;
        private final IncrementalConfigVersionInfo userPairingVersionInfo;

        /**
         * Sorts each kind into the masks from the version entries the site reported. A null entry
         * means the site does not handle that kind, so its bit is in neither mask and counts as
         * unsupported when checkVersions computes compatibility.
         */
        public SessionReplicationState(VdsClientSession session, ConfigurationVersionMetadata siteConfigVersions)
        {
            this.site = session.getSite();
            this.session = session;
            this.siteConfigVersions = siteConfigVersions;
            if (siteConfigVersions.centralId != null)
            {
                this.supportedMask |= CENTRAL_ID;
            }
            if (siteConfigVersions.keyConfiguration != null)
            {
                this.supportedMask |= SHAREABLE_KEYS;
            }
            if (siteConfigVersions.estateAuth != null)
            {
                this.supportedMask |= ESTATE_AUTH_KEYS;
            }
            if (siteConfigVersions.mobileAppConfigPolicy != null)
            {
                this.supportedMask |= MOBILE_APP_CONFIG_POLICY;
            }
            // Only roles compat version 2 is supported
            if (siteConfigVersions.roles != null)
            {
                // Only compat exactly 2 is accepted; any other value, lower or higher, makes roles
                // incompatible.
                if (siteConfigVersions.roles.getCompat() != 2)
                {
                    incompatibleMask |= ROLES;
                }
                else
                {
                    this.supportedMask |= ROLES;
                }
            }
            if (siteConfigVersions.users != null)
            {
                // Users depend on roles. If roles are incompatible, users are too whatever their
                // own compat; otherwise users need compat 3 or above. For example, roles compat 2
                // with users compat 2 puts USERS in incompatibleMask.
                if ((incompatibleMask & ROLES) != 0)
                {
                    incompatibleMask |= USERS;
                }
                else if (siteConfigVersions.users.getCompat() >= 3)
                {
                    this.supportedMask |= USERS;
                }
                else
                {
                    incompatibleMask |= USERS;
                }
            }
            if (siteConfigVersions.deviceProfiles != null)
            {
                // Device profiles need compat 2 or above, judged after
                // patchIncorrectConfigVersions may already have remapped the value.
                if (siteConfigVersions.deviceProfiles.getCompat() < 2)
                {
                    incompatibleMask |= DEV_PROFILES;
                }
                else
                {
                    this.supportedMask |= DEV_PROFILES;
                }
            }
            if (siteConfigVersions.wifiProfiles != null)
            {
                this.supportedMask |= WIFI_PROFILES;
            }
            if (siteConfigVersions.vehicleNetworkProfiles != null)
            {
                this.supportedMask |= VN_PROFILES;
            }
            if (siteConfigVersions.passwordComplexity != null)
            {
                this.supportedMask |= PW_COMPLEXITY;
            }
            if (siteConfigVersions.customFields != null)
            {
                this.supportedMask |= CUSTOM_FIELDS;
            }
            if (siteConfigVersions.autoIncidentCreation != null)
            {
            	this.supportedMask |= AUTO_INCIDENT_CREATION;
            }
            if (siteConfigVersions.videoDeletionPolicy != null)
            {
                // Footage deletion policy, like incident deletion policy below, needs compat 2 or
                // above; reports and exports policies accept any reported compat.
                if (siteConfigVersions.videoDeletionPolicy.getCompat() < 2)
                {
                    incompatibleMask |= DELETION_POLICY_FOOTAGE;
                }
                else
                {
                    this.supportedMask |= DELETION_POLICY_FOOTAGE;
                }
            }
            if (siteConfigVersions.reportDeletionPolicy != null)
            {
                this.supportedMask |= DELETION_POLICY_REPORTS;
            }
            if (siteConfigVersions.exportDeletionPolicy != null)
            {
                this.supportedMask |= DELETION_POLICY_EXPORTS;
            }
            if (siteConfigVersions.incidentDeletionPolicy != null)
            {
                if (siteConfigVersions.incidentDeletionPolicy.getCompat() < 2)
                {
                    incompatibleMask |= DELETION_POLICY_INCIDENTS;
                }
                else
                {
                    this.supportedMask |= DELETION_POLICY_INCIDENTS;
                }
            }
            if (siteConfigVersions.cvmLicences != null)
            {
                this.supportedMask |= LICENCES;
            }
            if (siteConfigVersions.cvmLicenceValidation != null)
            {
                this.supportedMask |= LICENCE_VALIDATION;
            }
            if (siteConfigVersions.deviceImages != null)
            {
                this.supportedMask |= DEVICE_IMAGES;
            }
            if (siteConfigVersions.userPairingProfiles != null)
            {
                this.supportedMask |= USER_PAIRING_PROFILE_CONFIG;
            }

            if (siteConfigVersions.vmCaIssuer != null)
            {
                this.supportedMask |= VMCA_SITE_CA_CERT;
            }
            if (siteConfigVersions.agencyId != null)
            {
            	this.supportedMask |= AGENCY_ID;
            }
            // If the account needs footage deleted after upload and the site lacks support, the
            // site counts as incompatible. In every other case the bit is marked supported, so it
            // only matters when the account needs it.
            if (site.getAccount().getDeleteFootageAfterUpload() && !siteConfigVersions.supportsDeleteFootageAfterUpload)
            {
                // The account requires footage to be deleted after upload but the site does not support it
                this.incompatibleMask |= DELETE_FOOTAGE_AFTER_DOWNLOAD;
            }
            else
            {
            	supportedMask |= DELETE_FOOTAGE_AFTER_DOWNLOAD;
            }

            // Each session gets its own trackers, built from the site's reported versions and
            // linked to the shared global info.
            userVersionInfo = new UserIncrementalConfigVersionInfo(logic, siteConfigVersions, site.getName(), userGlobalInfo);
            userPairingVersionInfo = new BtPairingIncrementalConfigVersionInfo(logic, siteConfigVersions, site.getName(), userPairingGlobalInfo);

            // A missing site version becomes DEFAULT_SITE_VERSION. A missing schema fingerprint is
            // replaced by a fixed value when the site reports platform info, and stays null
            // otherwise. The last argument says whether the site reported a proxy version.
            site.updateFromSiteConfigInfo(
                    siteConfigVersions.siteVersion == null ? DEFAULT_SITE_VERSION : siteConfigVersions.siteVersion, 
                    siteConfigVersions.siteSchemaFingerprint != null ? siteConfigVersions.siteSchemaFingerprint 
                            : siteConfigVersions.platformInfo != null ? "8e045f8d173142e0b5ec1fa4338bf467"
                            : null,
                    siteConfigVersions.platformInfo, siteConfigVersions.proxyVersion != null);
        }

        /**
         * Queues a kick on the executor and logs any Throwable it raises, so a failure in one kick
         * stays inside that task.
         */
        public void kickStateMachineLater()
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        kickStateMachine();
                    }
                    catch (Throwable e)
                    {
                        LOG.error(e, "Unexpected error: %s", ExceptionUtil.getSanitisedMessage(e, null));
                    }
                }
            });
        }

        /**
         * Returns early while shut down, while a chunk is in flight, or while the session reports
         * it is not synchronised. Later kicks come from send completion, clientSessionSynchronized
         * and resyncAll.
         */
        private void kickStateMachine()
        {
            if (isShutdown || sending || !session.checkSynchronised())
            {
                return;
            }

            // Create site replicators for all enabled replicators
            createReplicators();            
    
            // See what needs to be done for site
            checkVersions();

            // Send a chunk of data to resync
            ConfigurationMetadata configChunk = getNextChunk();
            // At most one chunk goes out per kick. The completion callback clears sending and
            // queues the next kick, so chunks go out one after another until getNextChunk returns
            // null.
            if (configChunk != null)
            {
                sending = true;
                // A false return means the send never started, so sending is cleared here and no
                // further kick is queued from this path.
                if (!session.sendConfiguration(configChunk, event ->
                {
                    sending = false;
                    LOG.info("Sending to site %s complete", site.getName());
                    kickStateMachineLater();
                }))
                {
                    LOG.info("Failed to send to site %s", site.getName());
                    sending = false;
                }
            }
        }
        
        /**
         * The first kick by any session triggers the shared computeEnabledReplicators, which also
         * registers the server listener.
         */
        private void createReplicators()
        {
            // Create the replicators on first use
            if (allReplicators == null)
            {
                computeEnabledReplicators();
            }

            // Only rebuild the site replicators if the enabled replicators have changed.
            List<ConfigElementReplicator> src = enabledReplicators;
            // computeEnabledReplicators always builds a new list, so any recompute reaches this
            // branch, even one that yields the same replicators. Site replicators whose replicator
            // is still enabled are reused so their state carries over; those for disabled
            // replicators are dropped.
            if (siteReplicatorsSource != src)
            {
                siteReplicatorsSource = src;

                Map<ConfigElementReplicator, ConfigElementSiteReplicator> existingSiteReplicators;
                if (siteReplicators != null)
                {
                    existingSiteReplicators = siteReplicators.stream().collect(Collectors.toMap(r -> r.getReplicator(), r -> r));
                }
                else
                {
                    existingSiteReplicators = Map.of();
                }
                // We try to preserve existing site replicators
                siteReplicators = src.stream().map(r ->
                {
                    // Only create a site replicator if the enabled replicator is appropriate for a site with the given versioning information.
                    ConfigElementSiteReplicator sr = existingSiteReplicators.get(r);
                    if (sr == null)
                    {
                        // Called only for replicators that have no site replicator yet; a null
                        // result means the site's versions do not suit it, and the filter below
                        // drops it.
                        sr = r.createSiteReplicatorIfSupported(siteConfigVersions, session);
                    }
                    return sr;
                }).filter(Objects::nonNull).collect(Collectors.toList());
            }
        }

        /**
         * A kind is awaited only if it is in both autoSyncMask and supportedMask and the site's
         * recorded hash differs from the local metadata hash. The supportedMask test guarantees
         * the site's entry is non-null before its hash is read. Licences, platform keys and time
         * zone skip the autoSyncMask test. The method ends by updating the site's incompatible
         * flag.
         */
        private void checkVersions()
        {
            awaitSyncMask = 0;

            // The central ID is compared as a plain string against the cached basestation ID
            // rather than a metadata hash.
            if ((autoSyncMask & supportedMask & CENTRAL_ID) != 0 && !StringUtil.areEqual(siteConfigVersions.centralId.hash, getCentralBasestationId()))
            {
                awaitSyncMask |= CENTRAL_ID;
            }

            if ((autoSyncMask & supportedMask & SHAREABLE_KEYS) != 0 && !StringUtil.areEqual(siteConfigVersions.keyConfiguration.hash, getKeyMetadata().getHash()))
            {
                awaitSyncMask |= SHAREABLE_KEYS;
            }

            if ((autoSyncMask & supportedMask & ESTATE_AUTH_KEYS) != 0 && !StringUtil.areEqual(siteConfigVersions.estateAuth.hash, getEstateAuthMetadata().getHash()))
            {
                awaitSyncMask |= ESTATE_AUTH_KEYS;
            }

            if ((autoSyncMask & supportedMask & MOBILE_APP_CONFIG_POLICY) != 0 && !StringUtil.areEqual(siteConfigVersions.mobileAppConfigPolicy.hash, getMobileAppPolicyConfigMetadata().getHash()))
            {
                awaitSyncMask |= MOBILE_APP_CONFIG_POLICY;
            }

            if ((autoSyncMask & supportedMask & ROLES) != 0 && !StringUtil.areEqual(siteConfigVersions.roles.hash, getRoleMetadata().getHash()))
            {
                awaitSyncMask |= ROLES;
            }

            if ((autoSyncMask & supportedMask & PW_COMPLEXITY) != 0 && !StringUtil.areEqual(siteConfigVersions.passwordComplexity.hash, getPasswordComplexityMetadata().getHash()))
            {
                awaitSyncMask |= PW_COMPLEXITY;
            }

            // Device profile and custom fields metadata are built for the site's own compat
            // version, so the hash compared here matches the one the chunk builder will later
            // record.
            if ((autoSyncMask & supportedMask & DEV_PROFILES) != 0 && !StringUtil.areEqual(siteConfigVersions.deviceProfiles.hash, getDeviceProfileMetadata(siteConfigVersions.deviceProfiles.getCompat()).getHash()))
            {
                awaitSyncMask |= DEV_PROFILES;
            }

            if ((autoSyncMask & supportedMask & WIFI_PROFILES) != 0 && !StringUtil.areEqual(siteConfigVersions.wifiProfiles.hash, getWifiProfileMetadata().getHash()))
            {
                awaitSyncMask |= WIFI_PROFILES;
            }

            if ((autoSyncMask & supportedMask & VN_PROFILES) != 0 && !StringUtil.areEqual(siteConfigVersions.vehicleNetworkProfiles.hash, getVehicleNetworkProfileMetadata().getHash()))
            {
                awaitSyncMask |= VN_PROFILES;
            }

            // Users and user pairing ask their incremental trackers whether anything is
            // outstanding, instead of comparing one hash.
            if ((autoSyncMask & supportedMask & USERS) != 0 && userVersionInfo.requiresSync())
            {
                awaitSyncMask |= USERS;
            }

            if ((autoSyncMask & supportedMask & CUSTOM_FIELDS) != 0 && !StringUtil.areEqual(siteConfigVersions.customFields.hash, getCustomFieldsMetadata(siteConfigVersions.customFields.getCompat()).getHash()))
            {
                awaitSyncMask |= CUSTOM_FIELDS;
            }
            
            if ((autoSyncMask & supportedMask & AUTO_INCIDENT_CREATION) != 0 && !StringUtil.areEqual(siteConfigVersions.autoIncidentCreation.hash, getAutoIncidentCreationConfigurationMetadata().getHash()))
            {
            	awaitSyncMask |= AUTO_INCIDENT_CREATION;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_FOOTAGE) != 0 && !StringUtil.areEqual(siteConfigVersions.videoDeletionPolicy.hash, getFootageDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_FOOTAGE;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_REPORTS) != 0 && !StringUtil.areEqual(siteConfigVersions.reportDeletionPolicy.hash, getReportsDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_REPORTS;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_EXPORTS) != 0 && !StringUtil.areEqual(siteConfigVersions.exportDeletionPolicy.hash, getExportsDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_EXPORTS;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_INCIDENTS) != 0 && !StringUtil.areEqual(siteConfigVersions.incidentDeletionPolicy.hash, getIncidentsDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_INCIDENTS;
            }

            if ((autoSyncMask & supportedMask & DEVICE_IMAGES) != 0 && !StringUtil.areEqual(siteConfigVersions.deviceImages.hash, getDeviceImagesMetadata().getHash()))
            {
                awaitSyncMask |= DEVICE_IMAGES;
            }
            
            // Licences and licence validation need only site support; they are checked even when
            // no replication setting is on.
            if ((supportedMask & LICENCES) != 0 && !StringUtil.areEqual(siteConfigVersions.cvmLicences.hash, getCvmLicencesMetadata().getHash()))
            {
                awaitSyncMask |= LICENCES;
            }
            
            if ((supportedMask & LICENCE_VALIDATION) != 0 && !StringUtil.areEqual(siteConfigVersions.cvmLicenceValidation.hash, getCvmLicenceValidationMetadata().getHash()))
            {
                awaitSyncMask |= LICENCE_VALIDATION;
            }
            
            // Only sites that report platform info take part in platform key syncing.
            if (siteConfigVersions.platformInfo != null)
            {
                if (getPlatformKeysChangeRequired(siteConfigVersions.platformInfo))
                {
                    awaitSyncMask |= PLATFORM_KEYS;
                }
            }

            // The site's zone is compared each time with this server's zone, fetched fresh, so a
            // local zone change is noticed on the next kick.
            if (siteConfigVersions.timeZoneId != null && !StringUtil.areEqual(siteConfigVersions.timeZoneId, TimeZoneUtil.getZoneIdUncached().toString()))
            {
                awaitSyncMask |= TIME_ZONE;
            }
            
            if ((autoSyncMask & supportedMask & USER_PAIRING_PROFILE_CONFIG) != 0
                    && userPairingVersionInfo.requiresSync())
            {
                awaitSyncMask |= USER_PAIRING_PROFILE_CONFIG;
            }

            if ((autoSyncMask & supportedMask & VMCA_SITE_CA_CERT) != 0 && !StringUtil.areEqual(siteConfigVersions.vmCaIssuer.hash, getVmCaIssuerThumbprint()))
            {
                awaitSyncMask |= VMCA_SITE_CA_CERT;
            }
            
            if ((autoSyncMask & supportedMask & AGENCY_ID) != 0 && !StringUtil.areEqual(siteConfigVersions.agencyId.hash, getAgencyId()))
            {
            	awaitSyncMask |= AGENCY_ID;
            }

            // We can be mainly compatible if we have disabled the features we are currently incompatible with.

            // A site without incident deletion policy support is not incompatible while incidents are never deleted.
            int ignoreIncompatibleMask = ESTATE_AUTH_KEYS | MOBILE_APP_CONFIG_POLICY;
            // Estate auth keys and mobile app policy are always excused. Incident deletion policy
            // is excused when the site lacks support and this server never deletes incidents. Auto
            // incident creation is excused when the site lacks support and no settings for it
            // exist.
            if ((supportedMask & DELETION_POLICY_INCIDENTS) == 0 && logic.getSettings().getDeletionPolicy().equals(IncidentDeletionPolicy.ConfigurationType.never_delete))
            {
                ignoreIncompatibleMask |= DELETION_POLICY_INCIDENTS;
            }

            if ((supportedMask & AUTO_INCIDENT_CREATION) == 0 && logic.getSettings().getAutoIncidentCreationSettings() == null)
            {
                ignoreIncompatibleMask |= AUTO_INCIDENT_CREATION;
            }
            
            // A site is incompatible if a kind to be auto-synced is reported at a bad compat or
            // not reported at all, unless excused. Example: autoSyncMask 1 | 4 | 32 | 32768 =
            // 32805. A site supporting 1, 4 and 32768 but reporting no password complexity leaves
            // 32 set in ~supportedMask, so the result is 32 and the site is marked incompatible.
            boolean newIncompatible = (autoSyncMask & ~(ignoreIncompatibleMask) & (incompatibleMask | ~supportedMask)) != 0;
            site.setIncompatible(newIncompatible);
        }

        /**
         * Picks one awaited kind in a fixed priority order. Central ID comes first, because its
         * builder resets the recorded site versions and the user trackers; platform keys, time
         * zone and licences follow, then the rest. Returns null when nothing is pending and no
         * site replicator has data.
         */
        private ConfigurationMetadata getNextChunk()
        {
        	ConfigurationMetadata data = null;
            if ((awaitSyncMask & CENTRAL_ID) != 0)
            {
                data = getNextCentralIdChunk();
            }
            else if ((awaitSyncMask & PLATFORM_KEYS) != 0)
            {
            	data = getNextPlatformKeysChunk(); 
            }
            else if ((awaitSyncMask & TIME_ZONE) != 0) 
            {
            	data = getNextTimeZoneChunk();
            }
            else if ((awaitSyncMask & LICENCES) != 0)
            {
            	data = getNextLicencesChunk();
            }
            else if ((awaitSyncMask & LICENCE_VALIDATION) != 0)
            {
            	data = getNextLicenceValidationChunk();
            }
            else if ((awaitSyncMask & SHAREABLE_KEYS) != 0)
            {
                data = getNextKeysChunk();
            }
            else if ((awaitSyncMask & VMCA_SITE_CA_CERT) != 0)
            {
            	data = getNextSiteVmCaCertChunk();
            }
            else if ((awaitSyncMask & AGENCY_ID) != 0)
            {
            	data = getNextAgencyIdChunk();
            }
            else if ((awaitSyncMask & ESTATE_AUTH_KEYS) != 0)
            {
                data = getNextEstateAuthKeysChunk();
            }
            else if ((awaitSyncMask & MOBILE_APP_CONFIG_POLICY) != 0) 
            {
            	data = getNextMobileAppConfigPolicyChunk();
            }
            else if ((awaitSyncMask & PW_COMPLEXITY) != 0)
            {
                data = getNextPasswordComplexityChunk();
            }
            else if ((awaitSyncMask & DEV_PROFILES) != 0)
            {
                data = getNextDevProfilesChunk(siteConfigVersions.deviceProfiles.getCompat());
            }
            else if ((awaitSyncMask & WIFI_PROFILES) != 0)
            {
                data = getNextWifiProfilesChunk();
            }

            else if ((awaitSyncMask & VN_PROFILES) != 0)
            {
                data = getNextVehicleNetworkProfilesChunk();
            }
            
            else if ((awaitSyncMask & ROLES) != 0)
            {
                data = getNextRolesChunk();
            }
            else if ((awaitSyncMask & USERS) != 0)
            {
                // The user tracker builds the chunk and gets a callback that removes USERS from
                // the await mask.
                data = userVersionInfo.getNextChunk(() -> awaitSyncMask &= ~USERS);
            }
            else if ((awaitSyncMask & CUSTOM_FIELDS) != 0)
            {
                data = getNextCustomFieldsChunk(siteConfigVersions.customFields.getCompat());
            }

            else if ((awaitSyncMask & AUTO_INCIDENT_CREATION) != 0)
            {
            	data = getNextAutoIncidentCreationChunk();
            }

            else if ((awaitSyncMask & DELETION_POLICY_FOOTAGE) != 0)
            {
                data = getNextFootageDeletionPolicyChunk();
            }
            else if ((awaitSyncMask & DELETION_POLICY_REPORTS) != 0)
            {
                data = getNextReportDeletionPolicyChunk();
            }
            else if ((awaitSyncMask & DELETION_POLICY_EXPORTS) != 0)
            {
                data = getNextExportDeletionPolicyChunk();
            }
            else if ((awaitSyncMask & DELETION_POLICY_INCIDENTS) != 0)
            {
                data = getNextIncidentDeletionPolicyChunk();
            }

            else if ((awaitSyncMask & DEVICE_IMAGES) != 0)
            {
                data = getNextDeviceImagesChunk();
            }           

            else if ((awaitSyncMask & USER_PAIRING_PROFILE_CONFIG) != 0)
            {
                // The pairing tracker works like the user tracker, with its own callback to drop
                // its bit.
                data = userPairingVersionInfo.getNextChunk(() -> awaitSyncMask &= ~USER_PAIRING_PROFILE_CONFIG);
            }


            else
            {
                // Reached only with an empty await mask. The site replicators are asked in list
                // order, and the first one to return a chunk wins, so earlier replicators take
                // priority.
                for (ConfigElementSiteReplicator replicator : siteReplicators)
                {
                	data = replicator.getNextChunk(site);
                    if (data != null)
                    {
                        break;
                    }
                }
            }
            

            return data;
        }

        /**
         * Sends this server's central ID and calls reset on the recorded site versions with it,
         * then resets the user and pairing trackers.
         */
        private ConfigurationMetadata getNextCentralIdChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            data.centralId = getCentralBasestationId();
            LOG.info("Resetting central ID for site %s", site.getName());
            awaitSyncMask &= ~CENTRAL_ID;
            siteConfigVersions.reset(data.centralId);
            
            // Central ID has changed so reset the user and user pairing version info to force sending everything
            userVersionInfo.centralIdReset();
            userPairingVersionInfo.centralIdReset();

            return data;
        }

        /**
         * Follows the pattern of the single-kind builders below: it puts the current metadata in a
         * fresh chunk, clears its await bit and records the sent hash as the site's. The next
         * checkVersions then sees no difference unless the local data changes again.
         */
        private ConfigurationMetadata getNextKeysChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            KeyConfigurationMetadata keyConfig = getKeyMetadata();
            data.keyConfiguration = keyConfig;
            LOG.info("Sending key config to site %s", site.getName());
            awaitSyncMask &= ~SHAREABLE_KEYS;
            siteConfigVersions.keyConfiguration.hash = keyConfig.getHash();

            return data;
        }

        /**
         * Sends the roles metadata built for CENTRAL_ID reconciliation by getRoleMetadata,
         * recording its hash like the other builders.
         */
        private ConfigurationMetadata getNextRolesChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            RoleConfigurationMetadata roles = getRoleMetadata();
            data.roles = roles;
            LOG.info("Sending role config to site %s", site.getName());
            awaitSyncMask &= ~ROLES;
            siteConfigVersions.roles.hash = roles.getHash();

            return data;
        }

        private ConfigurationMetadata getNextPasswordComplexityChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            PasswordComplexityConfigurationMetadata passwordComplexity = getPasswordComplexityMetadata();
            data.passwordComplexity = passwordComplexity;
            LOG.info("Sending password complexity to site %s", site.getName());
            awaitSyncMask &= ~PW_COMPLEXITY;
            siteConfigVersions.passwordComplexity.hash = passwordComplexity.getHash();

            return data;
        }

        /**
         * Built for the same compat version checkVersions used, so the recorded hash matches what
         * the next comparison will compute.
         */
        private ConfigurationMetadata getNextDevProfilesChunk(int compatVersion)
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            DeviceProfileConfigurationMetadata metadata = getDeviceProfileMetadata(compatVersion);
            data.deviceProfiles = metadata;
            LOG.info("Sending device profiles to site %s", site.getName());
            awaitSyncMask &= ~DEV_PROFILES;
            siteConfigVersions.deviceProfiles.hash = metadata.getHash();

            return data;
        }

        private ConfigurationMetadata getNextWifiProfilesChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            WifiProfileConfigurationMetadata metadata = getWifiProfileMetadata();
            data.wifiProfiles = metadata;
            LOG.info("Sending wifi profiles to site %s", site.getName());
            awaitSyncMask &= ~WIFI_PROFILES;
            siteConfigVersions.wifiProfiles.hash = metadata.getHash();

            return data;
        }
        
        private ConfigurationMetadata getNextVehicleNetworkProfilesChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            VehicleNetworkProfileConfigurationMetadata metadata = getVehicleNetworkProfileMetadata();
            data.vehicleNetworkProfiles = metadata;
            LOG.info("Sending vehicle network profiles to site %s", site.getName());
            awaitSyncMask &= ~VN_PROFILES;
            siteConfigVersions.vehicleNetworkProfiles.hash = metadata.getHash();

            return data;
        }

        /**
         * The log shows the compat version after patchIncorrectConfigVersions, since that value
         * was patched in place.
         */
        private ConfigurationMetadata getNextCustomFieldsChunk(int compatVersion)
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            CustomFieldsConfigurationMetadata metadata = getCustomFieldsMetadata(compatVersion);
            data.customFields = metadata;
            LOG.info("Sending custom fields to site %s (compat version %d)", site.getName(), siteConfigVersions.customFields.compat);
            awaitSyncMask &= ~CUSTOM_FIELDS;
            siteConfigVersions.customFields.hash = metadata.getHash();

            return data;
        }

        /**
         * Follows the same pattern as the other builders but writes no log line.
         */
        private ConfigurationMetadata getNextAutoIncidentCreationChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
        	AutoIncidentCreationConfigurationMetadata metadata = getAutoIncidentCreationConfigurationMetadata();
            data.autoIncidentCreation = metadata;
            awaitSyncMask &= ~AUTO_INCIDENT_CREATION;
            siteConfigVersions.autoIncidentCreation.hash = metadata.getHash();

            return data;
        }

        private ConfigurationMetadata getNextFootageDeletionPolicyChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            FootageDeletionPolicyConfigurationMetadata metadata = getFootageDeletionPolicyMetadata();
            data.footageDeletionPolicy = metadata;
            LOG.info("Sending video deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_FOOTAGE;
            siteConfigVersions.videoDeletionPolicy.hash = metadata.getHash();

            return data;
        }

        private ConfigurationMetadata getNextReportDeletionPolicyChunk()
        {      
        	ConfigurationMetadata data = new ConfigurationMetadata();  
            ReportsDeletionPolicyConfigurationMetadata metadata = getReportsDeletionPolicyMetadata();
            data.reportDeletionPolicy = metadata;
            LOG.info("Sending reports deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_REPORTS;
            siteConfigVersions.reportDeletionPolicy.hash = metadata.getHash();

            return data;
        }

        private ConfigurationMetadata getNextExportDeletionPolicyChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            ExportsDeletionPolicyConfigurationMetadata metadata = getExportsDeletionPolicyMetadata();
            data.exportDeletionPolicy = metadata;
            LOG.info("Sending exports deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_EXPORTS;
            siteConfigVersions.exportDeletionPolicy.hash = metadata.getHash();

            return data;
        }

        private ConfigurationMetadata getNextIncidentDeletionPolicyChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            IncidentsDeletionPolicyConfigurationMetadata metadata = getIncidentsDeletionPolicyMetadata();
            data.incidentDeletionPolicy = metadata;
            LOG.info("Sending incidents deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_INCIDENTS;
            siteConfigVersions.incidentDeletionPolicy.hash = metadata.getHash();

            return data;
        }

        private ConfigurationMetadata getNextDeviceImagesChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            DeviceImagesConfigurationMetadata metadata = getDeviceImagesMetadata();
            data.deviceImages = metadata;
            LOG.info("Sending device images to site %s", site.getName());
            awaitSyncMask &= ~DEVICE_IMAGES;
            siteConfigVersions.deviceImages.hash = metadata.getHash();

            return data;
        }

        /**
         * Sends licence validation along with the licences and clears both bits. Since LICENCES
         * comes before LICENCE_VALIDATION in getNextChunk, one chunk settles both.
         */
        private ConfigurationMetadata getNextLicencesChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            CvmLicencesMetadata metadata1 = getCvmLicencesMetadata();
            CvmLicenceValidationMetadata metadata2 = getCvmLicenceValidationMetadata();
            data.cvmLicences = metadata1;
            data.cvmLicenceValidation = metadata2;
            LOG.info("Sending licences to site %s", site.getName());
            awaitSyncMask &= ~(LICENCES | LICENCE_VALIDATION);
            siteConfigVersions.cvmLicences.hash = metadata1.getHash();
            siteConfigVersions.cvmLicenceValidation.hash = metadata2.getHash();

            return data;
        }

        private ConfigurationMetadata getNextLicenceValidationChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
            CvmLicenceValidationMetadata metadata = getCvmLicenceValidationMetadata();
            data.cvmLicenceValidation = metadata;
            LOG.info("Sending licence validation to site %s", site.getName());
            awaitSyncMask &= ~LICENCE_VALIDATION;
            siteConfigVersions.cvmLicenceValidation.hash = metadata.getHash();

            return data;
        }

        /**
         * True when the site has no estate key, or when the support key's presence differs from
         * the delete-support setting. Example: if the setting is true and the site still has a
         * support key, isKeyUnset is false, which differs from true, so a change is needed.
         */
        private boolean getPlatformKeysChangeRequired(PlatformInfo platformInfo)
        {
            if (!platformInfo.isKeySet("estate"))
            {
                return true;
            }
            if (platformInfo.isKeyUnset("support") != logic.getInitSettings().getEcDeleteSupportKey())
            {
                return true;
            }
            return false;
            
        }

        /**
         * Builds a one-day change request for the site's serial number, issued by the system
         * issuer. The estate key is added if missing, and the support key is removed or added to
         * match the delete-support setting. newKeys tracks the list the site should end up with.
         */
        private ConfigurationMetadata getNextPlatformKeysChunk()
        {
            PlatformInfo platformInfo = siteConfigVersions.platformInfo;
            TemporalAmount validFor = Duration.ofDays(1L);
            String issuer = logic.platformLogic().getSystemIssuer();

            String serialNumber = platformInfo.serialNumber;
            PlatformChangeRequest req = new PlatformChangeRequest("Set keys", issuer, validFor, serialNumber);
        
            // New keys. Start with existing, remove those to be deleted, then we'll add end of array as required.
            List<PlatformKey> newKeys = new ArrayList<>(platformInfo.keys); 
            if (!platformInfo.isKeySet("estate"))
            {
                PlatformKey k = logic.platformLogic().getEstatePublicKey();
                req.add(new KeyAdd(k));
                newKeys.add(k);
            }
            if (logic.getInitSettings().getEcDeleteSupportKey())
            {
                if (platformInfo.isKeySet("support"))
                {
                    req.add(new KeyRemove("support"));
                    newKeys.removeIf(k -> "support".equals(k.getId()));
                }
            }
            else
            {
                if (platformInfo.isKeyUnset("support"))
                {
                    try
                    {
                        // A private support key read from the configured file is reduced to its
                        // public key before it is sent; any read or parse failure is rethrown as
                        // an Error.
                        File f = new File(logic.getInitSettings().getEcSupportPublicKeyFile());
                        PlatformKey k = PlatformKeyUtil.readKey(f);
                        assert k != null : "Could not load support key: " + f;
                        if (k.isPrivate())
                        {
                            k = k.toPublicKey();
                        }
                        req.add(new KeyAdd(k));
                        newKeys.add(k);
                    }
                    catch (JsonSyntaxException | IOException e)
                    {
                        throw new Error(e);
                    }
                }
            }

            PlatformChangeRequestSubmission crSubmission = new PlatformChangeRequestSubmission();
            // The platform logic signs the request, and the submission carries a context label
            // that names this key update.
            crSubmission.request = logic.platformLogic().createSignedPlatformChangeRequest(req);
            crSubmission.submissionContext = "vds-set-keys";

            ConfigurationMetadata data = new ConfigurationMetadata();
            data.platformChangeRequest = crSubmission;
            LOG.info("Sending platform keys to site %s", site.getName());
            awaitSyncMask &= ~PLATFORM_KEYS;
            // The expected key list replaces the site's reported keys, just as the other builders
            // record the hash they sent.
            platformInfo.keys = newKeys;

            return data;
        }

        private ConfigurationMetadata getNextEstateAuthKeysChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.estateAuth = getEstateAuthMetadata();
            LOG.info("Sending estateAuth to site %s", site.getName());
            awaitSyncMask &= ~ESTATE_AUTH_KEYS;
            siteConfigVersions.estateAuth.hash = data.estateAuth.getHash();
            return data;
        }
        
        /**
         * Builds a key creation spec for this site and stores it on the session under the footage
         * signing CA purpose, then records the current issuer thumbprint, which may be null, as
         * the site's.
         */
        private ConfigurationMetadata getNextSiteVmCaCertChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
        	
        	data.createVmCaKeySpec = logic.certificateLogic().footageSigningCertLogic().createSiteCertCreationSpec(site);
        	session.setVmCaKeySpec(VdsSiteCsrPurpose.FOOTAGE_SIGNING_CA, data.createVmCaKeySpec);
            LOG.info("Sending VMCA key creation request to site %s", site.getName());
            awaitSyncMask &= ~VMCA_SITE_CA_CERT;
            siteConfigVersions.vmCaIssuer.hash = getVmCaIssuerThumbprint();
            
            return data;
        }
        
        /**
         * The agency ID string is sent and recorded as its own hash, matching the raw string
         * comparison in checkVersions.
         */
        private ConfigurationMetadata getNextAgencyIdChunk()
        {
        	ConfigurationMetadata data = new ConfigurationMetadata();
        	
            data.agencyId = getAgencyId();
            LOG.info("Sending agency ID to site %s", site.getName());
            awaitSyncMask &= ~AGENCY_ID;
            siteConfigVersions.agencyId.hash = data.agencyId;
            
            return data;
        }

        private ConfigurationMetadata getNextMobileAppConfigPolicyChunk() 
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.mobileAppConfigPolicy = getMobileAppPolicyConfigMetadata();
            LOG.info("Sending mobile app policy to site %s", site.getName());
            awaitSyncMask &= ~MOBILE_APP_CONFIG_POLICY;
            siteConfigVersions.mobileAppConfigPolicy.hash = data.mobileAppConfigPolicy.getHash();
            return data;
        }

        /**
         * Sends the server's current zone ID and records it, so the time zone comparison matches
         * on the next kick.
         */
        private ConfigurationMetadata getNextTimeZoneChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.timeZoneId =  TimeZoneUtil.getZoneIdUncached().toString();
            awaitSyncMask &= ~TIME_ZONE;
            siteConfigVersions.timeZoneId = data.timeZoneId;
            return data;
        }

        VdsSiteController getSite()
        {
            return site;
        }

        ConfigurationVersionMetadata getSiteConfigVersions()
        {
            return siteConfigVersions;
        }

        /**
         * ANDs with flag: it keeps only the await bits set in flag and clears every other awaited
         * kind.
         */
        void clearAwaitSyncMask(int flag)
        {
            awaitSyncMask &= flag;
        }
    }

    /**
     * Nothing starts here. The replicators and the server listener are created on the first
     * session kick, through computeEnabledReplicators.
     */
    public VdsSiteConfigReplicationManager(Logic logic, ScheduledExecutorService executor, ConfigElementReplicatorFactory replicatorFactory)
    {
        this.logic = logic;
        this.executor = executor;
        this.metadataManager = new ConfigMetadataManager(logic);
        this.replicatorFactory = replicatorFactory;
    }

    public void unitTest_setExecutor(ScheduledExecutorService executor)
    {
        this.executor = executor;
    }

    /**
     * Detaches the listener, sets the shutdown flag so later kicks do nothing, shuts down every
     * created replicator and cancels the licence timer without interrupting a run in progress.
     */
    public void shutdown()
    {
        if (listener != null)
        {
            logic.removeServerListener(listener);
            listener = null;
        }
        isShutdown = true;
        List<ConfigElementReplicator> replicators = allReplicators;
        if (replicators != null)
        {
            replicators.forEach(r -> r.shutdown());
        }
        if (checkCvmLicenceValidationTimer != null)
        {
            checkCvmLicenceValidationTimer.cancel(false);
            checkCvmLicenceValidationTimer = null;
        }
    }

    /**
     * Sessions without reported versions get no replication state, so later kicks and resyncs skip
     * them. The compat patch must run before the state is built, because the constructor reads the
     * compat values.
     */
    public void setupClientSession(VdsClientSession session, ConfigurationVersionMetadata siteConfigVersions)
    {
        if (isShutdown)
        {
            return;
        }
        if (siteConfigVersions != null)
        {
            // Correct compat versions wrongly reported by some site versions.
            patchIncorrectConfigVersions(siteConfigVersions);

            SessionReplicationState state = new SessionReplicationState(session, siteConfigVersions);
            session.setReplicationState(state);
            state.kickStateMachineLater();
        }
    }

    /**
     * Adjusts the custom fields and device profile compat versions reported by a site, based on its site version.
     */
    private void patchIncorrectConfigVersions(ConfigurationVersionMetadata siteConfigVersions)
    {
        // Only customFields values below 5 are patched. Example: compat 1 from version "V10.2.3"
        // becomes 2; compat 1 from "V9.0" stays 1.
        if (siteConfigVersions.customFields != null)
        {
            int compatVersion = siteConfigVersions.customFields.getCompat();
            if (compatVersion < 2)
            {
                // V10.1 and V10.2 sites support custom fields compat version 2.
                String siteVersion = StringUtil.trimToEmpty(siteConfigVersions.siteVersion);
                siteConfigVersions.customFields.compat = siteVersion.startsWith("V10.1") || siteVersion.startsWith("V10.2") ? 2 : compatVersion;
            }
            else if (compatVersion < 5)
            {
                // V14.5 sites support custom fields compat version 5.
                String siteVersion = StringUtil.trimToEmpty(siteConfigVersions.siteVersion);
                // Compat 2, 3 or 4 from a site whose trimmed version starts with "V14.5" becomes
                // 5; other versions keep their value.
                siteConfigVersions.customFields.compat = siteVersion.startsWith("V14.5") ? 5 : compatVersion;
            }
        }
        if (siteConfigVersions.deviceProfiles != null)
        {
            // Compat 3 is remapped by version prefix. "V15.1.11" is tested before the wider "V15."
            // so it gets 7 rather than 6. "V14.0" and "V14.1" give 4, other "V14." versions give
            // 5, and any other version keeps 3.
            if (siteConfigVersions.deviceProfiles.getCompat() == 3)
            {
                // Map the reported device profile compat version 3 to the one matching the site version.
                String siteVersion = StringUtil.trimToEmpty(siteConfigVersions.siteVersion);
                if (siteVersion.startsWith("V15.1.11"))
                {
                    siteConfigVersions.deviceProfiles.compat = 7;
                }
                else if (siteVersion.startsWith("V15."))
                {
                    siteConfigVersions.deviceProfiles.compat = 6;
                }
                else if (siteVersion.startsWith("V14.0") || siteVersion.startsWith("V14.1"))
                {
                    siteConfigVersions.deviceProfiles.compat = 4;
                }
                else if (siteVersion.startsWith("V14."))
                {
                    siteConfigVersions.deviceProfiles.compat = 5;
                }
            }
            else if (siteConfigVersions.deviceProfiles.getCompat() == 6
                    || siteConfigVersions.deviceProfiles.getCompat() == 7)
            {
                // Reported 6 becomes 7 and 7 becomes 8. Being an else-if branch, a value just set
                // from 3 is not shifted again.
                ConfigurationVersionMetadata.HashVersion deviceProfiles = siteConfigVersions.deviceProfiles;
                Integer compat = deviceProfiles.compat;
                deviceProfiles.compat = deviceProfiles.compat + 1;
            }
            else if (siteConfigVersions.deviceProfiles.getCompat() == 8)
            {
                // Site version 16.0 reporting device profile compat version 8 is handled as 9
                String siteVersion = StringUtil.trimToEmpty(siteConfigVersions.siteVersion);
                // Only versions beginning with "V16.0" are matched.
                if (siteVersion.startsWith("V16.0"))
                {
                    // Compat 8 from a "V16.0" site becomes 9, while other versions keep 8. A
                    // reported 7 reaches 8 through the branch above and stops there.
                    siteConfigVersions.deviceProfiles.compat = 9;
                }
            }
        }
    }

    /**
     * Queues a kick for a session that has just synchronised, since kicks return early while the
     * session is not synchronised.
     */
    public void clientSessionSynchronized(VdsClientSession session)
    {
        if (isShutdown)
        {
            return;
        }
        SessionReplicationState state = session.getReplicationState();
        if (state != null)
        {
            state.kickStateMachineLater();
        }
    }

    /**
     * Handles a password change made at a site. The user is looked up by name with a lock inside
     * an outer database context, and the change is applied with an audit session tied to the site.
     */
    public VdsResponse sitePasswordChanged(String username, String passwordHash, boolean tempPassword, AuditSessionMetadata auditSessionMetadata, VdsClientSession session)
    {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true))
        {
            PssUserOrGroup user = ctxt.db.pssUsers.findUserByNameLocked(username, true);
            // A deleted user is rejected, with the context still committed before the failure
            // response is returned.
            if (user.isDeleted())
            {
                ctxt.commit();
                return VdsResponse.fail("User has been deleted");
            }

            AuditSession auditSession = logic.getAuditSession(auditSessionMetadata, session.getSite(), false);
            logic.userAndGroupLogic().changePssUserPassword(user, passwordHash, tempPassword, auditSession);

            ctxt.commit();
        }

        return VdsResponse.success();
    }

    /**
     * On the first call, creates every replicator and registers the server listener. Each call
     * rebuilds enabledReplicators as a new list and autoSyncMask from the current settings, so
     * both always reflect the settings read here.
     */
    private void computeEnabledReplicators()
    {
        // Are we listening for settings changes yet?
        if (allReplicators == null)
        {
            allReplicators = replicatorFactory.createReplicators();
            logic.addServerListener(listener = new MyServerListener());
        }

        // Which replicators are enabled at the moment?
        SettingsController settings = logic.getSettings();
        // Each replicator decides from the settings whether it is enabled and receives
        // onDataChanged as its callback for data changes.
        enabledReplicators = allReplicators.stream().filter(r -> r.computeIfEnabled(settings, this::onDataChanged)).collect(Collectors.toList());

        // Central ID and the footage deletion flag are always included, and the settings add
        // groups of kinds. For example, sharing key configuration adds keys, estate auth, mobile
        // app policy and agency ID.
        autoSyncMask = CENTRAL_ID | DELETE_FOOTAGE_AFTER_DOWNLOAD;
        if (settings.getVdsShareKeyConfiguration())
        {
            autoSyncMask |= SHAREABLE_KEYS | ESTATE_AUTH_KEYS | MOBILE_APP_CONFIG_POLICY | AGENCY_ID;
        }
        if (settings.getVdsReplicateRoles())
        {
            autoSyncMask |= ROLES | PW_COMPLEXITY;
        }
        if (settings.getVdsReplicateUsers())
        {
            autoSyncMask |= USERS | USER_PAIRING_PROFILE_CONFIG;
        }
        if (settings.getVdsReplicateDeviceProfiles())
        {
            autoSyncMask |= DEV_PROFILES;
        }
        if (settings.getVdsReplicateWifiProfiles())
        {
            autoSyncMask |= WIFI_PROFILES;
        }
        if (settings.getVdsReplicateVehicleNetworkProfiles())
        {
        	autoSyncMask |= VN_PROFILES;
        }
        if (settings.getVdsReplicateUserDefinedFields())
        {
            autoSyncMask |= CUSTOM_FIELDS | AUTO_INCIDENT_CREATION;
        }
        if (settings.getVdsReplicateVideoDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_FOOTAGE;
        }
        if (settings.getVdsReplicateReportDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_REPORTS;
        }
        if (settings.getVdsReplicateExportDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_EXPORTS;
        }
        if (settings.getVdsReplicateIncidentDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_INCIDENTS;
        }
        if (settings.getVdsReplicateDeviceImages())
        {
            autoSyncMask |= DEVICE_IMAGES;
        }
        // The site CA certificate is only synced while footage signing certificates can be issued
        // right now, so the listener recomputes when signing settings change.
        if (logic.certificateLogic().footageSigningCertLogic().canSignCertificatesRightNow())
        {
            autoSyncMask |= VMCA_SITE_CA_CERT;
        }
    }

    /**
     * Queues the resync rather than running it, so replicator callbacks return at once and the
     * resync runs on the executor.
     */
    private void onDataChanged()
    {
        // Replicated data changed, so resync all sites.
        executor.execute(this::resyncAll);
    }

    /**
     * Already running on the executor, so it calls kickStateMachine directly instead of queueing
     * another task; sessions without replication state are skipped.
     */
    private void resyncAll()
    {
        for (VdsClientSession session : logic.vdsLogic().getSiteManager().getValidClientSessions())
        {
            SessionReplicationState state = session.getReplicationState();
            if (state != null)
            {
                state.kickStateMachine();
            }
        }
    }

    /**
     * Each getter below returns the cached value or builds it once from metadataManager. Values
     * stay until the listener, licence events or the hourly check null them.
     */
    private KeyConfigurationMetadata getKeyMetadata()
    {
        if (cachedKeyMetadata == null) 
        {
            cachedKeyMetadata = metadataManager.getKeyMetadata();
        }
        return cachedKeyMetadata;
    }

    private CertificateConfigurationMetadata getEstateAuthMetadata()
    {
        if (cachedCertificateMetadata == null)
        {
            cachedCertificateMetadata = metadataManager.getEstateAuthMetadata();
        }
        return cachedCertificateMetadata;
    }
    
    private MobileAppConfigPolicyMetadata getMobileAppPolicyConfigMetadata()
    {
        if (cachedMobileAppConfigMetadata == null)
        {
            cachedMobileAppConfigMetadata = metadataManager.getMobileAppPolicyConfigMetadata();
        }
        return cachedMobileAppConfigMetadata;
    }

    private RoleConfigurationMetadata getRoleMetadata()
    {
        if (cachedRoleMetadata == null)
        {
            cachedRoleMetadata = metadataManager.getRoleMetadata(RoleMetadataReconciliationMode.CENTRAL_ID);
        }
        return cachedRoleMetadata;
    }

    /**
     * The lambda's key argument is ignored in favour of compatVersion, which is the same value;
     * one metadata object is built per compat version and reused until the map is cleared.
     */
    private DeviceProfileConfigurationMetadata getDeviceProfileMetadata(int compatVersion)
    {
        return cachedDeviceProfileMetadata.computeIfAbsent(compatVersion, m -> metadataManager.getDeviceProfileMetadata(compatVersion));
    }
    
    private WifiProfileConfigurationMetadata getWifiProfileMetadata()
    {
        if (cachedWifiProfileMetadata == null) 
        {
            cachedWifiProfileMetadata = metadataManager.getWifiProfileMetadata();
        }
        return cachedWifiProfileMetadata;
    }

    private VehicleNetworkProfileConfigurationMetadata getVehicleNetworkProfileMetadata()
    {
        if (cachedVehicleNetworkProfileMetadata == null)
        {
            cachedVehicleNetworkProfileMetadata = metadataManager.getVehicleNetworkProfileMetadata();
        }
        return cachedVehicleNetworkProfileMetadata;
    }

    private PasswordComplexityConfigurationMetadata getPasswordComplexityMetadata()
    {
        if (cachedPasswordComplexityMetadata == null) 
        {
            cachedPasswordComplexityMetadata = metadataManager.getPasswordComplexityMetadata();
        }
        return cachedPasswordComplexityMetadata;
    }

    private CustomFieldsConfigurationMetadata getCustomFieldsMetadata(int compatVersion)
    {
        return cachedCustomFieldsMetadata.computeIfAbsent(compatVersion, m -> metadataManager.getCustomFieldsMetadata(compatVersion));
    }

    private FootageDeletionPolicyConfigurationMetadata getFootageDeletionPolicyMetadata()
    {
        if (cachedFootageDeletionPolicyMetadata == null) 
        {
            cachedFootageDeletionPolicyMetadata = metadataManager.getFootageDeletionPolicyMetadata();
        }
        return cachedFootageDeletionPolicyMetadata;
    }

    private ReportsDeletionPolicyConfigurationMetadata getReportsDeletionPolicyMetadata()
    {
        if (cachedReportsDeletionPolicyMetadata == null) 
        {
            cachedReportsDeletionPolicyMetadata = metadataManager.getReportsDeletionPolicyMetadata();
        }
        return cachedReportsDeletionPolicyMetadata;
    }

    private ExportsDeletionPolicyConfigurationMetadata getExportsDeletionPolicyMetadata()
    {
        if (cachedExportsDeletionPolicyMetadata == null) 
        {
            cachedExportsDeletionPolicyMetadata = metadataManager.getExportsDeletionPolicyMetadata();
        }
        return cachedExportsDeletionPolicyMetadata;
    }

    private IncidentsDeletionPolicyConfigurationMetadata getIncidentsDeletionPolicyMetadata()
    {
        if (cachedIncidentsDeletionPolicyMetadata == null) 
        {
            cachedIncidentsDeletionPolicyMetadata = metadataManager.getIncidentsDeletionPolicyMetadata();
        }
        return cachedIncidentsDeletionPolicyMetadata;
    }

    private DeviceImagesConfigurationMetadata getDeviceImagesMetadata()
    {
        if (cachedDeviceImagesMetadata == null)
        {
            cachedDeviceImagesMetadata = metadataManager.getDeviceImagesMetadata();
        }
        return cachedDeviceImagesMetadata;
    }
    
    private CvmLicencesMetadata getCvmLicencesMetadata()
    {
        if (cachedCvmLicencesMetadata == null)
        {
            cachedCvmLicencesMetadata = metadataManager.getCvmLicencesMetadata();
        }
        return cachedCvmLicencesMetadata;
    }
    
    /**
     * The first build also starts the hourly check, which first runs an hour later. Each run drops
     * the cached validation and resyncs all sites once it reports out of date; the next getter
     * call then builds fresh validation.
     */
    private CvmLicenceValidationMetadata getCvmLicenceValidationMetadata()
    {
        if (cachedCvmLicenceValidationMetadata == null)
        {
            cachedCvmLicenceValidationMetadata = new CvmLicenceValidationMetadata(logic.licenceLogic().getMachineInfo(""));
            if (checkCvmLicenceValidationTimer == null)
            {
                checkCvmLicenceValidationTimer = executor.scheduleWithFixedDelay(() ->
                {
                    if (cachedCvmLicenceValidationMetadata != null && cachedCvmLicenceValidationMetadata.isOutOfDate())
                    {
                        cachedCvmLicenceValidationMetadata = null;
                        resyncAll();
                    }
                }, 1, 1, TimeUnit.HOURS);
            }
        }
        return cachedCvmLicenceValidationMetadata;
    }


    private AutoIncidentCreationConfigurationMetadata getAutoIncidentCreationConfigurationMetadata()
    {
        if (cachedAutoIncidentCreationMetadata == null)
        {
            cachedAutoIncidentCreationMetadata = metadataManager.getAutoIncidentCreationMetadata();
        }
        return cachedAutoIncidentCreationMetadata;
    }

    
    /**
     * Built once and kept; no event handler in this class clears it.
     */
    private String getCentralBasestationId()
    {
        if (cachedBasestationId == null) 
        {
            cachedBasestationId = metadataManager.getCentralBasestationId();
        }
        return cachedBasestationId;
    }
    
    /**
     * If there is no live certificate, or its chain is empty, the empty marker is cached and null
     * is returned. Otherwise the result is the first certificate's thumbprint.
     */
    private String getVmCaIssuerThumbprint()
    {
        if (cachedVmCaIssuerThumbprint == null) 
        {
            StoredCertificateChain vmCaCert = logic.certificateLogic().footageSigningCertLogic().getLiveCertificate().get();
            if (vmCaCert != null && !vmCaCert.certs.isEmpty())
            {
                cachedVmCaIssuerThumbprint = vmCaCert.certs.get(0).getThumbprint();
            }
            else
            {
                cachedVmCaIssuerThumbprint = "";
            }
        }
        return "".equals(cachedVmCaIssuerThumbprint) ? null : cachedVmCaIssuerThumbprint;
    }
    
    /**
     * The agency ID from metadataManager is cached in string form, and a change to it clears the
     * cache.
     */
    private String getAgencyId()
    {
    	if (cachedAgencyId == null)
    	{
    		cachedAgencyId = metadataManager.getAgencyId().toString();
    	}
    	
    	return cachedAgencyId;
    }
}
