/*
 * Replicates the data from ConfigMetadataManager.getCvmReplicationConfigurationMetadata to every
 * site, with no settings switch, and tracks it through the site's cvmReplicationConfiguration hash
 * version.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.CvmReplicationConfigurationMetadata;
import com.albenex.pss.manager.model.SettingsController;

/**
 * Replicates the central video manager's replication configuration.
 */
public class CvmReplicationConfigurationReplicator extends SimpleConfigElementReplicator<CvmReplicationConfigurationMetadata> {
    public CvmReplicationConfigurationReplicator(ConfigMetadataManager metadataManager) {
        super("central videomanager configuration", metadataManager);
    }

    @Override
    public boolean isAffectedByConfigChange(ConfigChangeInfo configChange) {
        // VMA CA and trust anchor changes also trigger a recompute, because the payload includes
        // the VMA CA and the can-issue flag.
        return configChange.replicationSettingsUpdated
                || configChange.vmaCaChange
                || configChange.vmaTrustAnchorsChange;
    }

    @Override
    protected boolean isEnabled(SettingsController settings) {
        return true;
    }

    @Override
    protected ConfigurationVersionMetadata.HashVersion getVersion(ConfigurationVersionMetadata siteVersions) {
        return siteVersions.cvmReplicationConfiguration;
    }

    @Override
    protected CvmReplicationConfigurationMetadata computeData(int compat) {
        // The compat version is ignored, so every site receives the same data.
        return metadataManager.getCvmReplicationConfigurationMetadata();
    }

    @Override
    protected void populateConfigMetadata(ConfigurationMetadata configMetadata, int compat,
            CvmReplicationConfigurationMetadata configurationMetadata) {
        configMetadata.cvmReplicationConfiguration = configurationMetadata;
    }
}
