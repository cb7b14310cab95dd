/*
 * Supplies the list of configuration element replicators to use.
 */
package com.albenex.pss.manager.logic.vds.replication;

import java.util.List;

public interface ConfigElementReplicatorFactory {

    List<ConfigElementReplicator> createReplicators();

}
