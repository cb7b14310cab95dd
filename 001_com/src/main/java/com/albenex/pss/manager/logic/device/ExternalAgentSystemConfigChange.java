/*
 * Accumulates flags, id sets and references that record which parts of the system configuration
 * changed, and hasChanges reports whether any of them was recorded. The fields are package-private
 * and have no setters, so they are written directly.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ExternalAgentSystemConfigChange {
    final Set<UUID> deviceProfileChangedUuids = new HashSet<>();
    boolean deviceProfileDefaultMayHaveChanged; // profile updated to/from default
    final Set<UUID> wifiProfileChangedUuids = new HashSet<>();
    boolean defaultWifiProfileChanged;
    /**
     * Null means no change, and a non-null map counts as a change even when it is empty; the same
     * holds for roleOrWifiChangedUsers and dockControllerTimeZoneChanged.
     */
    Map<Long, PssUserOrGroup> users;
    Set<Long> roleOrWifiChangedUsers;
    boolean roleOrWifiChangedGroups;
    boolean serverSettingsChanged;
    boolean streamingServerChanged;
    boolean videoMetadataOverlayChanged;
    boolean companionAppConfigChanged;
    boolean estateAuthKeysUpdated;
    boolean globalDeviceProfileSettingsChanged;
    boolean vmCaChanged;
    boolean fipsStatusChanged;
    DockControllerController dockControllerTimeZoneChanged;
    boolean apnsChanged;

    boolean vmaConfigChanged;
    boolean vmaCaChanged;

    public boolean hasChanges() {
        // True if either UUID set is non-empty, any flag is true or any of the three reference
        // fields is non-null; a new field must be added here as well, or it will never count as a
        // change.
        return !deviceProfileChangedUuids.isEmpty()
            || deviceProfileDefaultMayHaveChanged
            || !wifiProfileChangedUuids.isEmpty()
            || defaultWifiProfileChanged
            || users != null
            || roleOrWifiChangedUsers != null
            || roleOrWifiChangedGroups
            || serverSettingsChanged
            || streamingServerChanged
            || videoMetadataOverlayChanged
            || companionAppConfigChanged
            || estateAuthKeysUpdated
            || globalDeviceProfileSettingsChanged
            || vmCaChanged
            || fipsStatusChanged
            || dockControllerTimeZoneChanged != null
            || apnsChanged
            || vmaConfigChanged
            || vmaCaChanged
            ;
    }
}
