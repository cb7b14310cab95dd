/*
 * Contract for one kind of configuration element replicated to sites: it is notified of
 * configuration changes, can be shut down, and creates per-site replicators from a site's version
 * metadata.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.model.SettingsController;

import org.apache.commons.lang3.mutable.MutableBoolean;

public interface ConfigElementReplicator {

    void shutdown();

    boolean isAffectedByConfigChange(ConfigChangeInfo configChange);

    /**
     * anySiteConfigChanged is a mutable out-flag, so an implementation can report a change without
     * a return value.
     */
    void handleConfigChange(ConfigChangeInfo changeInfo, MutableBoolean anySiteConfigChanged);

    boolean computeIfEnabled(SettingsController settings, Runnable callback);

    ConfigElementSiteReplicator createSiteReplicatorIfSupported(ConfigurationVersionMetadata configMetadata,
            VdsClientSession vdsClientSession);

}
