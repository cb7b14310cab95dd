/*
 * Builds a fixed list of seven configuration element replicators from the application Logic. Four
 * of them share one ConfigMetadataManager. The others take Logic directly or the VMA certificate
 * logic.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.model.Logic;

import java.util.ArrayList;
import java.util.List;

public class ConfigElementReplicatorFactoryImpl implements ConfigElementReplicatorFactory {

    private final Logic logic;

    public ConfigElementReplicatorFactoryImpl(Logic logic) {
        this.logic = logic;
    }

    @Override
    public List<ConfigElementReplicator> createReplicators() {
        // A new manager is created on every call, so replicators from separate calls never share
        // one.
        ConfigMetadataManager metadataManager = new ConfigMetadataManager(logic);

        // The list keeps the order of the add calls below.
        List<ConfigElementReplicator> result = new ArrayList<>();
        result.add(new CvmReplicationConfigurationReplicator(metadataManager));
        result.add(new PlaybackReasonPolicyReplicator(metadataManager));
        result.add(new AuditLogDeletionPolicyReplicator(metadataManager));

        result.add(new VdsVehicleConfigReplicator(logic));
        result.add(new OfficerPreferencesReplicator(logic));
        result.add(new ApnReplicator(metadataManager));

        result.add(new VmaConfigurationReplicator(logic.certificateLogic().vmaCertLogic()));

        return result;
    }

}
