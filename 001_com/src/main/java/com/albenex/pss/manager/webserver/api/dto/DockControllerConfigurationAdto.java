/*
 * Shapes a dock controller's configuration for the web API and parses the same shape back from
 * JSON. It holds the short id, network settings together with network authentication, optional
 * agent settings, security options and the BAS flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SecurityOptionsAdto;

public class DockControllerConfigurationAdto {
    public String serial;
    public String shortId;
    public NetworkConfigurationAdto network;
    public AgentConfigurationAdto agent;
    public SecurityOptionsAdto security;
    public Boolean enableBas;

    protected DockControllerConfigurationAdto() { }

    /**
     * The serial field is not filled here and stays null. Agent is null when dcc has no agent
     * configuration, and enableBas takes the caller's flag rather than anything read from dcc.
     */
    public DockControllerConfigurationAdto(DockControllerConfiguration dcc, boolean basEnabled) {
        this.shortId = dcc.getShortId();
        this.network = new NetworkConfigurationAdto(dcc.getStaticNetworkOptions(), dcc.networkAuth);
        this.agent = dcc.getAgentConfiguration() == null ? null : new AgentConfigurationAdto(dcc.getAgentConfiguration());
        this.security = dcc.security;
        this.enableBas = basEnabled;
    }

    public static DockControllerConfigurationAdto valueOf(String json) {
        return MetadataGsonBuilder.createWebApiGson(false).fromJson(json, DockControllerConfigurationAdto.class);
    }
}
