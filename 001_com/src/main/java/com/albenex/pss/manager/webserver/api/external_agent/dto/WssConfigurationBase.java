/*
 * Holds the two flags that the whole-device and per-network settings share; the no-argument
 * constructor leaves both false.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public abstract class WssConfigurationBase {

    public boolean enabled;
    public boolean backstreamsEnabled;

    protected WssConfigurationBase(boolean enabled, boolean backstreamsEnabled) {
        this.backstreamsEnabled = backstreamsEnabled;
        this.enabled = enabled;
    }

    protected WssConfigurationBase() {
    }
}
