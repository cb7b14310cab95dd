/*
 * Keeps snapshots of device profiles, Wi-Fi profiles, the default Wi-Fi profile, role default
 * profile ids and the FIPS state, and on each configuration or licence callback compares fresh
 * values against them. Differences, together with flags copied from ConfigChangeInfo, are gathered
 * into one ExternalAgentSystemConfigChange. That record is handed to the onConfigChange consumer
 * only when it reports changes. Each check replaces its snapshot after comparing, so a change is
 * reported once, and snapshots are refreshed only for the categories the incoming change names.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ExternalAgentConfigChangeMonitor implements PssServerListener.ConfigChangeListener,
        PssServerListener.DynamicLicenceStateListener {

    private final Logic logic;
    private final Consumer<ExternalAgentSystemConfigChange> onConfigChange;
    private List<DeviceProfile> oldDeviceProfiles;
    private List<WifiProfile> oldWifiProfiles;
    private WifiProfile oldDefaultWifiProfile;
    private Map<Long, List<Long>> oldRoleIdToDefaultProfileId;
    private boolean oldIsFipsEnabledAndLicenced;

    /**
     * Takes the initial snapshots, so the first reported change is measured against the state at
     * construction.
     */
    ExternalAgentConfigChangeMonitor(Logic logic, Consumer<ExternalAgentSystemConfigChange> onConfigChange) {
        this.logic = logic;
        this.onConfigChange = onConfigChange;
        oldDeviceProfiles = getDeviceProfiles();
        oldWifiProfiles = getWifiProfiles();
        oldDefaultWifiProfile = logic.getDefaultWifiProfile();
        oldRoleIdToDefaultProfileId = getRoleIdToDefaultProfileIdMap();
        oldIsFipsEnabledAndLicenced = logic.getSettings().isFipsEnabledAndLicenced();
    }



    /**
     * Translates one ConfigChangeInfo into a change record; each section runs only when its flag
     * is set, so categories that are not flagged are not re-read from the database.
     */
    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        ExternalAgentSystemConfigChange c = new ExternalAgentSystemConfigChange();
        SettingsController settingsController = logic.getSettings();
        if (changes.deviceProfilesUpdated) {
            checkForDeviceProfileChanges(c);
        }

        if (changes.wifiProfilesUpdated) {
            checkForWifiProfileChanges(c);
        }

        // For each updated user or group, a Wi-Fi, role or group change marks groups as a whole
        // but records users individually by id. Every updated user, whether changed in those ways
        // or not, is also put in users keyed by id.
        if (changes.usersUpdated && changes.updatedUserOrGroupMap != null) {
            for (ConfigChangeInfo.UserChangeInfo uci : changes.updatedUserOrGroupMap.values()) {
                if (uci.wifiNetworksChanged || uci.rolesChanged || uci.groupsChanged) {
                    if (uci.ug.isGroup()) {
                        c.roleOrWifiChangedGroups = true;
                    } else {
                        if (c.roleOrWifiChangedUsers == null) {
                            c.roleOrWifiChangedUsers = new HashSet<>();
                        }
                        c.roleOrWifiChangedUsers.add(uci.ug.getId());
                    }
                }
                if (uci.ug.isUser()) {
                    if (c.users == null) {
                        c.users = new HashMap<>();
                    }
                    c.users.put(uci.ug.getId(), uci.ug);
                }
            }

        }

        // Runs after checkForDeviceProfileChanges, which filters by the role-defaults snapshot
        // that this call then replaces.
        if (changes.rolesUpdated) {
            checkForRoleDefaultProfileChanges(c);
        }

        if (changes.timecodeTrackConfigChanged) {
            c.videoMetadataOverlayChanged = true;
        }

        if (changes.vdsServerSettingsUpdated) {
            c.serverSettingsChanged = true;
        }

        if (changes.streamingServerConfigChanged) {
            c.streamingServerChanged = true;
        }

        if (changes.customFieldsUpdated || changes.mobileAppSettingsChanged) {
            c.companionAppConfigChanged = true;
        }

        if (changes.companionAppCaKeysUpdated) {
            c.estateAuthKeysUpdated = true;
        }

        // Footage-signing CA or enablement changes are passed on only while device footage signing
        // is enabled, so turning signing off sets no flag.
        if ((changes.activeFootageSigningCaChanged || changes.footageSigningEnabledChanged) && settingsController.isDeviceFootageSigningEnabled()) {
            c.vmCaChanged = true;
        }

        // Propagate time zone changes
        if (changes.dockControllerTimeZoneChanged != null) {
            c.dockControllerTimeZoneChanged = changes.dockControllerTimeZoneChanged;
        }

        if (changes.globalDeviceProfileSettingsChanged) {
            // Remove any stale entries from the DeviceLogic cache first
            logic.deviceLogic().clearCachedGlobalProfiles();
            // The cached global profiles are dropped before the flag is set, so the cache is
            // already cleared when onConfigChange runs.
            c.globalDeviceProfileSettingsChanged = true;
        }

        // Needs both the config flag and an actual change in the combined FIPS state; the snapshot
        // is updated so that licensedFeaturesChanged does not report the same transition again.
        if (changes.fipsConfigChanged && oldIsFipsEnabledAndLicenced != settingsController.isFipsEnabledAndLicenced()) {
            oldIsFipsEnabledAndLicenced = settingsController.isFipsEnabledAndLicenced();
            c.fipsStatusChanged = true;
        }

        if (changes.apnsUpdated) {
            c.apnsChanged = true;
        }

        if (changes.vmaSecurityUpdated) {
            c.vmaConfigChanged = true;
        }

        if (changes.vmaCaChange) {
            c.vmaCaChanged = true;
        }

        // An empty record is never delivered.
        if (c.hasChanges()) {
            onConfigChange.accept(c);
        }
    }

    /**
     * Flags profiles whose version changed. It also marks the default as possibly changed when
     * either list is empty, the first entry differs, or the relative order of profiles used as
     * role defaults differs.
     */
    private void checkForDeviceProfileChanges(ExternalAgentSystemConfigChange c) {
        // Have any existing DeviceProfiles changed?
        List<DeviceProfile> newProfiles = getDeviceProfiles();
        Map<UUID, Long> oldVersionMap = createDeviceVersionMap(oldDeviceProfiles);
        Map<UUID, Long> newVersionMap = createDeviceVersionMap(newProfiles);
        // Fills the record's deviceProfileChangedUuids set with ids present in both snapshots at
        // different versions.
        diffVersionMap(newVersionMap, oldVersionMap, c.deviceProfileChangedUuids);

        // what about the order of DeviceProfiles?
        if (!newProfiles.isEmpty() && !oldDeviceProfiles.isEmpty() && ObjectUtil.areEqual(newProfiles.get(0), oldDeviceProfiles.get(0))) {
            // First profile has not changed so if any changes, the default profile may have changed
            // If any are assigned as role defaults then we need to know if their order has changed
            HashSet<Long> profileIdsUsedAtRoleDefaults = new HashSet<>(oldRoleIdToDefaultProfileId.values().stream().flatMap(Collection::stream).collect(
                    Collectors.toList()));
            // With no role defaults and an unchanged first profile, reordering is not treated as
            // affecting the default.
            if (!profileIdsUsedAtRoleDefaults.isEmpty()) {
                // Both filtered lists keep findAll order, so the same profiles in a new order
                // compare unequal. Example: role defaults are 7 and 9; the old order is 7 then 9
                // and the new order is 9 then 7, so the flag is set.
                List<DeviceProfile> newOrder = newProfiles.stream().filter(p -> profileIdsUsedAtRoleDefaults.contains(p.getId())).collect(Collectors.toList());
                List<DeviceProfile> oldOrder = oldDeviceProfiles.stream().filter(p -> profileIdsUsedAtRoleDefaults.contains(p.getId())).collect(Collectors.toList());
                if (!newOrder.equals(oldOrder)) {
                    c.deviceProfileDefaultMayHaveChanged = true;
                }
            }
        } else {
            // Reached when either list is empty or the first profile differs.
            c.deviceProfileDefaultMayHaveChanged = true;
        }
        oldDeviceProfiles = newProfiles;
    }

    /**
     * The read-only context is closed by try-with-resources once findAll returns.
     */
    private List<DeviceProfile> getDeviceProfiles() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.deviceProfiles.findAll();
        }
    }

    /**
     * Version diff as for device profiles, plus a direct comparison of the default profile; both
     * snapshots are replaced afterwards.
     */
    private void checkForWifiProfileChanges(ExternalAgentSystemConfigChange c) {
        // have any existing Wifi Profiles changed?
        List<WifiProfile> newProfiles = getWifiProfiles();
        Map<UUID, Long> oldVersionMap = createWifiVersionMap(oldWifiProfiles);
        Map<UUID, Long> newVersionMap = createWifiVersionMap(newProfiles);
        diffVersionMap(newVersionMap, oldVersionMap, c.wifiProfileChangedUuids);

        // any change to the default?
        WifiProfile defaultProfile = logic.getDefaultWifiProfile();
        // Recomputed on every Wi-Fi update, so it is false when the default is unchanged.
        c.defaultWifiProfileChanged = !ObjectUtil.areEqual(defaultProfile, oldDefaultWifiProfile);
        oldWifiProfiles = newProfiles;
        oldDefaultWifiProfile = defaultProfile;
    }

    private List<WifiProfile> getWifiProfiles() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.wifiProfiles.findAll();
        }
    }

    private void checkForRoleDefaultProfileChanges(ExternalAgentSystemConfigChange c) {
        Map<Long, List<Long>> newMap = getRoleIdToDefaultProfileIdMap();
        // Map equality compares each role's list in order, so reordering a role's defaults, or
        // adding or removing a role entry, sets the flag.
        if (!newMap.equals(oldRoleIdToDefaultProfileId)) {
            c.deviceProfileDefaultMayHaveChanged = true;
        }
        oldRoleIdToDefaultProfileId = newMap;
    }

    /**
     * Roles whose default profile collection is null get no entry, while an empty collection maps
     * to an empty list.
     */
    private Map<Long, List<Long>> getRoleIdToDefaultProfileIdMap() {
        Map<Long, List<Long>> result = new HashMap<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<PssRole> groups = ctxt.db.pssRoles.getPssRoles();
            for (PssRole group : groups) {
                if (group.getDefaultDeviceProfiles() != null) {
                    result.put(group.getId(), group.getDefaultDeviceProfiles().stream().map(x -> x.getId()).collect(Collectors.toList()));
                }
            }
        }
        return result;
    }

    /**
     * Only ids present in both maps with differing versions are added; profiles that were added or
     * removed are not reported, and null versions are skipped. Example: old {a:3, b:5} and new
     * {a:4, c:1} add only a.
     */
    private void diffVersionMap(Map<UUID, Long> newMap, Map<UUID, Long> oldMap, Set<UUID> changedUuids) {
        for (Map.Entry<UUID, Long> newEntry : newMap.entrySet()) {
            UUID uuid = newEntry.getKey();
            Long newVersion = newEntry.getValue();
            Long oldVersion = oldMap.get(uuid);

            if (newVersion != null && oldVersion != null && newVersion.longValue() != oldVersion.longValue()) {
                changedUuids.add(uuid);
            }
        }
    }

    /**
     * A later profile with a duplicate UUID overwrites the earlier entry in the map.
     */
    private Map<UUID, Long> createDeviceVersionMap(List<DeviceProfile> profiles) {
        HashMap<UUID, Long> versionById = new HashMap<>();
        for (DeviceProfile dp : profiles) {
            versionById.put(dp.getUuid(), dp.getVersion());
        }
        return versionById;
    }

    private Map<UUID, Long> createWifiVersionMap(List<WifiProfile> profiles) {
        HashMap<UUID, Long> versionById = new HashMap<>();
        for (WifiProfile dp : profiles) {
            versionById.put(dp.getUuid(), dp.getVersion());
        }
        return versionById;
    }

    /**
     * Only the FIPS state is checked here, and the consumer is called only when that state differs
     * from the snapshot.
     */
    @Override
    public void licensedFeaturesChanged() {
        ExternalAgentSystemConfigChange c = new ExternalAgentSystemConfigChange();
        SettingsController settingsController = logic.getSettings();
        if (oldIsFipsEnabledAndLicenced != settingsController.isFipsEnabledAndLicenced()) {
            oldIsFipsEnabledAndLicenced = settingsController.isFipsEnabledAndLicenced();
            c.fipsStatusChanged = true;
            onConfigChange.accept(c);
        }
    }

}
