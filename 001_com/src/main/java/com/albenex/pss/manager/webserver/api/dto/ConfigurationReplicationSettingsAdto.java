/*
 * Copies the configuration replication flags from a Settings object into public booleans, after
 * BaseSettingsAdto receives the same settings and read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class ConfigurationReplicationSettingsAdto extends BaseSettingsAdto{
    public boolean replicateKeys;
    public boolean replicateRoles;
    public boolean replicateUsers;
    public boolean replicateDeviceProfiles;
    public boolean replicateDeletionPolicies;
    public boolean replicateUserDefinedFields;
    public boolean replicateSynchroniseClocks;
    public boolean replicateDeviceImages;

    /**
     * Each flag is read once here, so later changes to the Settings object do not show in this
     * copy.
     */
    public ConfigurationReplicationSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        // Field names differ from the getters: replicateKeys comes from the share-key getter and
        // replicateSynchroniseClocks from the site-clock getter.
        replicateKeys = settings.getVdsShareKeyConfiguration();
        replicateRoles = settings.getVdsReplicateRoles();
        replicateUsers = settings.getVdsReplicateUsers();
        replicateDeviceProfiles = settings.getVdsReplicateDeviceProfiles();
        replicateDeletionPolicies = settings.getVdsReplicateVideoDeletionPolicies();
        replicateUserDefinedFields = settings.getVdsReplicateUserDefinedFields();
        replicateSynchroniseClocks = settings.getVdsSynchroniseSiteClocks();
        replicateDeviceImages = settings.getVdsReplicateDeviceImages();
    }
}
