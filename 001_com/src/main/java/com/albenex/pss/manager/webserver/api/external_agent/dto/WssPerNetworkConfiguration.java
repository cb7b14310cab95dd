/*
 * Ties the shared enabled and backstream flags to one network connection. The no-argument
 * constructor leaves both flags false and the connection null, and the connection has no setter.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.ConnectionHandle;

public class WssPerNetworkConfiguration extends WssConfigurationBase {

    private ConnectionHandle connection;

    public WssPerNetworkConfiguration(boolean enabled, boolean backstreamsEnabled, ConnectionHandle connection) {
        super(enabled, backstreamsEnabled);
        this.connection = connection;
    }

    public WssPerNetworkConfiguration() {
    }

    public ConnectionHandle getConnection() {
        return connection;
    }
}
