/*
 * Builds the per-user metadata handed to the Pendo analytics client, gated by licence, portal
 * configuration and consent settings. initialise checks the licence and registers updatePortalInfo
 * with the MSI portal logic. Each portal update sets the state, stores the portal info and Pendo
 * config, and rebuilds a shared account-metadata cache. buildUserMetadata then combines visitor
 * data read from the database, the cached account data and the stored config. The portal callback
 * and request threads share this state; updatePortalInfo and getPendoConfig are synchronized.
 */
package com.albenex.pss.manager.logic.pendoanalytics;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissionCategory;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.licence.PssDeviceLicenceCount;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.msiportal.MsiPortalInfoAdto;
import com.albenex.pss.manager.model.msiportal.MsiPortalMetadataAdto;
import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;
import com.albenex.pss.manager.model.pendoanalytics.PendoAccountMetadataAdto;
import com.albenex.pss.manager.model.pendoanalytics.PendoUserMetadataAdto;
import com.albenex.pss.manager.model.pendoanalytics.PendoVisitorMetadataAdto;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.MobileAppAllowedActions;
import com.albenex.pss.manager.webserver.api.dto.PssDeviceLicenceAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

public class PendoAnalyticsLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Initialising lasts until initialise runs, and NotConfigured lasts until a portal update
     * carries both portal info and a Pendo config. Metadata is built only in Available.
     */
    public static enum PendoAnalyticsState {
        Initialising, NotLicenced, NotConfigured, Available,
    }

    /**
     * Kept so that shutdown can unregister the same listener instance that was registered; null
     * means nothing is registered.
     */
    private PssServerListener.MsiPortalNotificationListener portalNotificationListener;
    private PendoAnalyticsState state = PendoAnalyticsState.Initialising;
    /**
     * Rebuilt on each complete portal update and passed into every user's metadata, so account
     * data is not gathered per request.
     */
    private PendoAccountMetadataAdto accountMetadataCache;
    /**
     * portalInfo and pendoConfig are non-null only after an update that set the state to
     * Available; an incomplete update clears both.
     */
    private MsiPortalInfoAdto portalInfo;
    private PendoConfigAdto pendoConfig;

    public PendoAnalyticsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Without the licence the listener is never registered, so the state stays NotLicenced.
     */
    public void initialise() {
        if (!PssOptionalFeature.hasPendoAnalytics()) {
            this.state = PendoAnalyticsState.NotLicenced;
            LOG.info("Pendo Analytics not initialised : not licenced");
        } else {
            this.state = PendoAnalyticsState.NotConfigured;
            // The null check stops repeated initialise calls from registering a second listener.
            if (portalNotificationListener == null) {
                portalNotificationListener = this::updatePortalInfo;
                logic.msiPortalLogic().registerForPortalInfoUpdates(portalNotificationListener);
            }
        }
    }

    /**
     * Clearing the field lets a later initialise register a new listener.
     */
    public void shutdown() {
        if (portalNotificationListener != null) {
            // MsiPortalLogic may not be initialised yet
            if (logic.msiPortalLogic() != null) {
                logic.msiPortalLogic().unregisterForPortalInfoUpdates(portalNotificationListener);
            }
            portalNotificationListener = null;
        }
    }

    /**
     * Runs on portal notifications. The reason text names each missing part: a null info gives "no
     * portal info", and both parts missing give "no portal info, no Pendo config". The cache is
     * rebuilt while this monitor is held, and only after portalInfo is assigned, because
     * applyPortalInfo reads it.
     */
    synchronized void updatePortalInfo(MsiPortalMetadataAdto info) {
        if (info == null || info.portalInfo == null || info.pendoConfig == null) {
            this.state = PendoAnalyticsState.NotConfigured;
            this.portalInfo = null;
            this.pendoConfig = null;
            StringBuilder reason = new StringBuilder();
            if (info == null) {
                reason.append("no portal info");
            } else {
                if (info.portalInfo == null) {
                    reason.append("no portal info");
                }
                if (info.pendoConfig == null) {
                    if (!reason.isEmpty())
                        reason.append(", ");
                    reason.append("no Pendo config");
                }
            }
            LOG.info("Pendo Analytics not available: %s", reason.toString());
        } else {
            this.state = PendoAnalyticsState.Available;
            this.portalInfo = info.portalInfo;
            this.pendoConfig = info.pendoConfig;
            this.resynchAccountMetadataCache();
            LOG.info("Pendo Analytics available.");
        }
    }

    /**
     * Enabled only in Available and, when the site requires admin agreement, only if the site
     * enrolment state allows data gathering. When adminAgreementRequired is false the enrolment
     * state is not checked.
     */
    public boolean isPendoAnalyticsEnabled(SettingsController settings) {
        if (this.state != PendoAnalyticsState.Available) {
            return false;
        } else if (settings.getPendoAnalyticsSettings().adminAgreementRequired
                && !settings.getPendoAnalyticsSiteEnrolmentState().canGatherData()) {
            LOG.warn(
                    "Pendo Analytics not available. Admin agreement required or site enrolment state is not consented.");
            return false;
        }
        return true;
    }

    /**
     * Returns null when there is no logged-in PSS user or analytics is disabled. It also returns
     * null when per-user agreement is required and the user is not trackable.
     */
    public PendoUserMetadataAdto buildUserMetadata(PssVisit visit) {
        if (visit == null || !visit.hasPssUser())
            return null;
        SettingsController settings = getSettings();
        if (!isPendoAnalyticsEnabled(settings)) {
            return null;
        }
        PssUserOrGroup user = logic.userAndGroupLogic().getPssUser(visit.getLoggedInUser().getId());
        if (settings.getPendoAnalyticsSettings().userAgreementRequired && !user.isTrackableWithAnalytics()) {
            return null;
        }

        PendoUserMetadataAdto metadata = new PendoUserMetadataAdto();
        this.populateVisitorMetadata(user, visit, metadata);
        this.populateAccountMetadata(metadata);
        this.populatePendoMetadata(metadata);

        return metadata;
    }

    void populatePendoMetadata(PendoUserMetadataAdto metadata) {
        metadata.config = this.pendoConfig;
    }

    /**
     * The visitor id is the tracking id, prefixed by the username when anonymise is off: user
     * "operator1" with id abc gives "operator1-abc". visitorId and id get the same value, and
     * metadata.visitor must already exist.
     */
    void populateVisitorMetadata(PssUserOrGroup user, PssVisit visit, PendoUserMetadataAdto metadata) {
        String trackingId = user.getAnalyticsTrackingId().toString();
        PendoAnalyticsSettings pendoAnalyticsSettings = getSettings().getPendoAnalyticsSettings();
        if (!pendoAnalyticsSettings.anonymise) {
            trackingId = user.getUsername() + "-" + trackingId;
        }
        PendoVisitorMetadataAdto visitor;
        visitor = metadata.visitor;
        metadata.visitor.visitorId = trackingId;
        visitor.id = trackingId;
        this.getUserRolesGroupsAndPermissions(user, metadata);
        metadata.visitor.languageSelected = visit.getLocale();
    }

    /**
     * Walks from the user through the groups returned by getUserGroups, transitively, using an
     * explicit stack, and collects group names, role names and the permissions those roles grant.
     * computeIfAbsent records a group and pushes it only the first time its id is seen, so each
     * group is expanded once and membership cycles still end. A role's permissions are fetched
     * only on its first sighting. Advanced-only permissions and the REMOVED and INTERNAL
     * categories are skipped. If the user is not found in the database, every list comes back
     * empty.
     */
    void getUserRolesGroupsAndPermissions(PssUserOrGroup user, PendoUserMetadataAdto metadata) {
        ArrayList<String> permissions = new ArrayList<>();
        Map<Long, String> groups = new HashMap<>();
        Map<Long, String> roles = new HashMap<>();
        EnumSet<PssPermission> perms = EnumSet.noneOf(PssPermission.class);

        PssUserOrGroup ug = user;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Reloads the user in this read-only context and initializes it before its groups and
            // roles are read inside the context.
            ug = ctxt.db.pssUsersAndGroups.get(ug);
            if (ug != null) {
                ctxt.db.pssUsersAndGroups.initialize(ug);
                // A group passed in counts as one of its own groups; a plain user never appears in
                // the group list.
                if (ug.isGroup())
                    groups.put(ug.getId(), ug.getUsername());
                Stack<PssUserOrGroup> stack = new Stack<>();
                stack.push(ug);
                while (!stack.isEmpty()) {
                    ug = stack.pop();
                    for (PssUserOrGroup parentGroup : ug.getUserGroups()) {
                        if (parentGroup.getId().equals(ug.getId())) // Skip self-membership
                            continue;

                        groups.computeIfAbsent(parentGroup.getId(), id -> {
                            stack.push(parentGroup);
                            return parentGroup.getUsername();
                        });
                    }

                    EnumSet<PssPermissionCategory> excluded = EnumSet.of(PssPermissionCategory.REMOVED,
                            PssPermissionCategory.INTERNAL);
                    for (PssRole role : ug.getRoles()) {
                        roles.computeIfAbsent(role.getId(), id -> {
                            for (PssPermission perm : getLogic().roleLogic().getPermissionsForRole(role)) {
                                if (!perm.isAdvancedOnly() && !excluded.contains(perm.getCategory()))
                                    perms.add(perm);
                            }
                            return role.getName();
                        });
                    }
                }
            }
        }
        // EnumSet iterates in declaration order, so permissions come out in a stable order; group
        // and role names follow HashMap order.
        perms.forEach(p -> permissions.add(p.name()));
        metadata.visitor.userPermissions = new ArrayList<>(permissions);
        metadata.visitor.userGroups = new ArrayList<>(groups.values());
        metadata.visitor.userRoles = new ArrayList<>(roles.values());
        // Judged on the filtered set: touch assign counts only when recorder operation is granted
        // together with either the single or the multi touch-assign permission.
        metadata.visitor.touchAssignEnabled = perms.contains(PssPermission.RECORDER_OPERATE)
                && (perms.contains(PssPermission.RECORDER_TOUCH_ASSIGN_MULTI)
                        || perms.contains(PssPermission.RECORDER_TOUCH_ASSIGN));
        // Uses the caller's user object, not the copy reloaded from the database.
        metadata.visitor.mobileAppEnabled = MobileAppAllowedActions.of(logic, user).canUseMobileApp();
    }

    /**
     * Reads the cache reference once, so cloneInto works from a single cache object even if a
     * portal update swaps the cache in the meantime.
     */
    void populateAccountMetadata(PendoUserMetadataAdto metadata) {
        PendoAccountMetadataAdto data = this.accountMetadataCache;
        PendoAccountMetadataAdto.cloneInto(data, metadata.account);
    }

    /**
     * Fills a new object outside the lock, then swaps it in whole, so the cache field never points
     * at a half-built object. The steps need portalInfo to be set, and they read devices, licences
     * and the database.
     */
    void resynchAccountMetadataCache() {
        PendoAccountMetadataAdto newCache = new PendoAccountMetadataAdto();
        this.applyPortalInfo(newCache);
        this.applyDeviceFirmwareVersions(newCache);
        this.applyLicenseCounts(newCache);
        this.applyStorageCounts(newCache);

        synchronized (this) {
            this.accountMetadataCache = newCache;
        }
    }

    /**
     * totalFootageStored divides the first storage-use value by 1,000,000 with integer division,
     * so 2,500,000 becomes 2. objectStorageCapacity sums the maximum bytes of local footage
     * filespaces on S3, Azure or GCP containers and divides by 1e9 as a double, so two spaces of
     * 500,000,000,000 bytes give 1000.0.
     */
    void applyStorageCounts(PendoAccountMetadataAdto metadata) {
        long[] used = this.logic.getStorageUse();
        metadata.totalFootageStored = used[0] / 1000000; // MB
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<FileSpace> filespaces = ctxt.db.fileSpaces
                    .findLocalWithCategoryAndType(Filesystem.FileSpaceCategory.FOOTAGE, false,
                            EnumSet.of(FileContainer.FileContainerType.OBJECT_STORE_S3,
                                    FileContainer.FileContainerType.BLOB_STORE_AZURE,
                                    FileContainer.FileContainerType.OBJECT_STORE_GCP));
            metadata.objectStorageCapacity = filespaces.stream().mapToDouble(FileSpace::getMaxBytes).sum() / 1e9; // GB
            metadata.totalMediaInSystem = ctxt.db.videoFiles.count(null, null, false, false);
        }
    }

    void applyLicenseCounts(PendoAccountMetadataAdto metadata) {
        // A device group missing from the counts falls back to an empty PssDeviceLicenceCount, so
        // the lookup never returns null.
        var counts = this.logic.licenceLogic().getDeviceLicenceCounts();
        // Count all the effective licenses in standard states
        metadata.licensedDevicesVB200_300_400 = counts.getOrDefault(PssDeviceLicenceGroup.VIDEOBADGE, new PssDeviceLicenceCount())
                .getNumberOfLicences(PssDeviceLicenceAdto.GetDeviceLicenceCountReason.EFFECTIVE_IN_STANDARD);
        metadata.licensedDevicesVT50_100 = counts.getOrDefault(PssDeviceLicenceGroup.VIDEOTAG, new PssDeviceLicenceCount())
                .getNumberOfLicences(PssDeviceLicenceAdto.GetDeviceLicenceCountReason.EFFECTIVE_IN_STANDARD);
        metadata.licensedDevicesBodyWorn = counts.getOrDefault(PssDeviceLicenceGroup.BODYWORN, new PssDeviceLicenceCount())
                .getNumberOfLicences(PssDeviceLicenceAdto.GetDeviceLicenceCountReason.EFFECTIVE_IN_STANDARD);
        metadata.licensedDevicesM500 = counts.getOrDefault(PssDeviceLicenceGroup.M500, new PssDeviceLicenceCount())
                .getNumberOfLicences(PssDeviceLicenceAdto.GetDeviceLicenceCountReason.EFFECTIVE_IN_STANDARD);
        metadata.licensedDevicesVSeries = counts.getOrDefault(PssDeviceLicenceGroup.VSERIES, new PssDeviceLicenceCount())
                .getNumberOfLicences(PssDeviceLicenceAdto.GetDeviceLicenceCountReason.EFFECTIVE_IN_STANDARD);
        
        // Each enabled feature is reported by its enum constant name, in an unmodifiable list.
        metadata.licensedFeatures = PssOptionalFeature.getEnabledFeaturesList()
                .stream().map(Enum::name).toList();
        // A capacity of -1 is reported as "unlimited", and any other value as its decimal string,
        // for example 50 as "50". The assurance end date on the next line becomes an empty string
        // when absent, or else its ISO-8601 UTC instant text.
        metadata.mediaUsers = logic.licenceLogic().getAssetImportUserCapacity() == -1 ? "unlimited" : Long.toString(logic.licenceLogic().getAssetImportUserCapacity());
        // This can return null
        metadata.softwareAssuranceEndDate = logic.licenceLogic().getSoftwareAssuranceEndDate() == null ? "" : logic.licenceLogic().getSoftwareAssuranceEndDate().toInstant().toString();
    }

    /**
     * Requires portalInfo to be set. id and accountId both get the portal id, tier 3 becomes "Tier
     * 3", and segment is always the fixed text "Unknown".
     */
    void applyPortalInfo(PendoAccountMetadataAdto metadata) {
        MsiPortalInfoAdto info = this.portalInfo;
        metadata.id = metadata.accountId = info.id;
        metadata.accountName = info.customerName;
        metadata.accountFqdn = info.fqdn;
        metadata.accountTier = String.format("Tier %s", info.tier);
        metadata.accountHostingLocation = info.hostingLocation;
        metadata.accountVmVersion = info.videoManagerVersion;
        metadata.accountCountryDataOrigin = info.countryDataOrigin;
        metadata.deploymentType = info.deploymentType;
        metadata.isGrid = info.isGrid;
        metadata.segment = "Unknown";
    }

    /**
     * Collects each non-empty firmware version once across all devices; the set step removes
     * duplicates, so the order of the list is unspecified.
     */
    void applyDeviceFirmwareVersions(PendoAccountMetadataAdto metadata) {
        metadata.deviceFirmwareVersions = logic.deviceLogic().getAllDevices().stream()
                .filter(d -> StringUtil.isNotEmpty(d.getDevice().getFirmwareVersion()))
                .map(d -> d.getDevice().getFirmwareVersion())
                .collect(Collectors.toSet()).stream().toList();
    }



    /**
     * Synchronized with updatePortalInfo so callers see the config stored by the latest update; it
     * is null unless the state is Available.
     */
    public synchronized PendoConfigAdto getPendoConfig() {
        return pendoConfig;
    }
}
