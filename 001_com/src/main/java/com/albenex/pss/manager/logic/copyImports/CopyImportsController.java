/*
 * Starts the copy-imports polling thread only when the logic's init settings mark this server as a
 * replicating DMZ server, handing it a client for the replication core URL with the configured key
 * and secret. shutdown stops that thread and clears the reference, so a second call, or one after
 * a start that created nothing, does nothing.
 */
package com.albenex.pss.manager.logic.copyImports;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

/**
 * Controller owned by logic layer to manage the copy imports polling thread and
 * shutdown when finished.
 */
public class CopyImportsController {

    private static final boolean VERBOSE = false;
    private static final Log LOG = Log.makeLog();

    private Logic logic;
    private CopyImportsPollingThread thread;

    public CopyImportsController(Logic logic) {
        this.logic = logic;
    }

    public void start() {
        InitSettings initSettings = logic.getInitSettings();
        if (initSettings.isReplicatingDmzServer()) {
            LOG.info("Starting up replication service");
            // VERBOSE is false, so quiet is true and the client adds no request/response logging
            // interceptors.
            WebApiClient client = new WebApiClient(initSettings.getDmzReplicationCoreUrl(), !VERBOSE);
            client.setApiKey(initSettings.getDmzReplicationCoreApiKey(), initSettings.getDmzReplicationCoreApiSecret());
            thread = new CopyImportsPollingThread(logic, client);
            thread.start();
        }
    }

    public void shutdown() {
        if (thread != null) {
            thread.shutdown();
            thread = null;
        }
    }

}
