/*
 * Replicates the audit-log deletion policy to sites. It runs only while the audit-log deletion
 * policy replication setting is on and reacts to changes flagged as
 * auditLogsDeletionPolicyUpdated. It tracks the site's auditLogsDeletionPolicy hash version and
 * sets the manager's policy metadata on the outgoing configuration.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.AuditLogsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.model.SettingsController;

public class AuditLogDeletionPolicyReplicator extends SimpleConfigElementReplicator<AuditLogsDeletionPolicyConfigurationMetadata> {
    
    public AuditLogDeletionPolicyReplicator(ConfigMetadataManager metadataManager) {
        // The label string passed to the superclass is the only per-type text this class supplies.
        super("audit logs deletion policy", metadataManager);
    }
    
    @Override
    protected boolean isEnabled(SettingsController settings) {
        return settings.getVdsReplicateAuditLogsDeletionPolicies();
    }

    @Override
    public boolean isAffectedByConfigChange(ConfigChangeInfo changes) {
        return  changes.auditLogsDeletionPolicyUpdated;
    }

    @Override
    protected ConfigurationVersionMetadata.HashVersion getVersion(ConfigurationVersionMetadata siteVersions) {
        return siteVersions.auditLogsDeletionPolicy;
    }

    @Override
    protected AuditLogsDeletionPolicyConfigurationMetadata computeData(int compat) {
        // compat is not used, so the same policy metadata is produced for any site compatibility
        // level.
        return metadataManager.getAuditLogsDeletionPolicyMetadata();
    }

    @Override
    protected void populateConfigMetadata(ConfigurationMetadata configMetadata, int compat, AuditLogsDeletionPolicyConfigurationMetadata data) {
        configMetadata.auditLogsDeletionPolicy =  data;
    }

}
