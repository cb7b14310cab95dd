/*
 * Per-site counterpart of a replicator: it links back to its replicator and yields the next chunk
 * of configuration metadata for a site controller.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;

public interface ConfigElementSiteReplicator {

    ConfigElementReplicator getReplicator();

    ConfigurationMetadata getNextChunk(final VdsSiteController vdsSiteController);
}
