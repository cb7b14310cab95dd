/*
 * Adds an optional per-network list to the shared enabled and backstreamsEnabled flags.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Collections;
import java.util.List;

public class WssConfiguration extends WssConfigurationBase {

    private List<WssPerNetworkConfiguration> perNetwork;

    /**
     * Both flags stay false and perNetwork stays null.
     */
    public static WssConfiguration disabled() {
        return new WssConfiguration();
    }

    /**
     * The flags are false here too, but perNetwork is an empty list rather than null, so the two
     * factories' results can be told apart.
     */
    public static WssConfiguration disabledPerNetwork() {
        WssConfiguration wssConfiguration = new WssConfiguration();
        wssConfiguration.perNetwork = Collections.emptyList();
        return wssConfiguration;
    }

    public List<WssPerNetworkConfiguration> getPerNetwork() {
        return perNetwork;
    }

    public void setPerNetwork(List<WssPerNetworkConfiguration> perNetwork) {
        this.perNetwork = perNetwork;
    }
}
