package com.albenex.pss.discovery;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.discovery.external_agent.dto.SecurityOptionsAdto;
import com.albenex.pss.discovery.util.StaticNetworkOptions;

/**
 * This class represents the configuration of the dock controller. The fields of this class are deserialised from json.
 */
public class DockControllerConfiguration {

    private String shortId;

    // agent configurations
    private AgentConfiguration agentConfiguration;

    // static network configurations, if null then assume DHCP
    private StaticNetworkOptions staticNetworkOptions;

    // optional configuration params
    public SecurityOptionsAdto security;

    public NetworkAuthAdto networkAuth;

    public String getShortId() {
        return shortId;
    }

    public AgentConfiguration getAgentConfiguration() {
        return agentConfiguration;
    }

    public String getNetworkType() {
        // A missing staticNetworkOptions is reported as DHCP.
        return staticNetworkOptions == null ? "DHCP" : "STATIC";
    }

    public StaticNetworkOptions getStaticNetworkOptions() {
        return staticNetworkOptions;
    }

    /**
     * A null agent configuration in this configuration is taken from the existing configuration, otherwise the two
     * agent configurations are merged.
     */
    public void mergeWithExistingConfig(DockControllerConfiguration existingConfig) {
        // Only the agent configuration is merged. shortId, network options, security and
        // networkAuth keep the incoming values even when null. existingConfig must not be null.
        if (agentConfiguration == null) {
            agentConfiguration = existingConfig.agentConfiguration;
        } else if (existingConfig.agentConfiguration != null) {
            agentConfiguration.mergeWithExistingConfig(existingConfig.agentConfiguration);
        }
    }
}
