/*
 * Replicates the APN configuration to sites. It reacts only to change notices whose apnsUpdated
 * flag is set, and runs only while the device-profile replication setting is on. It compares
 * against the site's apns hash version and copies the manager's APN metadata into the outgoing
 * configuration metadata.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ApnConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.model.SettingsController;

public class ApnReplicator extends SimpleConfigElementReplicator<ApnConfigurationMetadata> {

    protected ApnReplicator(ConfigMetadataManager metadataManager) {
        super("apn", metadataManager);
    }

    @Override
    public boolean isAffectedByConfigChange(ConfigChangeInfo configChange) {
        return configChange.apnsUpdated;
    }

    @Override
    protected boolean isEnabled(SettingsController settings) {
        return settings.getVdsReplicateDeviceProfiles();
    }

    @Override
    protected ConfigurationVersionMetadata.HashVersion getVersion(ConfigurationVersionMetadata siteVersions) {
        return siteVersions.apns;
    }

    @Override
    protected ApnConfigurationMetadata computeData(int compat) {
        // The compat level is ignored, so every site gets the same APN metadata whatever its
        // compatibility level.
        return metadataManager.getApnConfigurationMetadata();
    }

    @Override
    protected void populateConfigMetadata(ConfigurationMetadata configMetadata, int compat, ApnConfigurationMetadata apnConfigurationMetadata) {
        configMetadata.apnConfiguration = apnConfigurationMetadata;
    }

}
