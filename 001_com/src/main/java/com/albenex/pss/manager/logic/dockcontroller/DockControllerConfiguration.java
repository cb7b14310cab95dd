/*
 * Bundle of everything sent to a dock controller in one configure request: short id, static
 * network options, agent configuration, security and network-auth options, and an optional RTA
 * bootstrap configuration. fromAdto builds it from the web API DTO and converts the network and
 * agent parts through their own fromAdto methods. toString renders it as JSON with the web API
 * Gson.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.webserver.api.dto.DockControllerConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SecurityOptionsAdto;

import io.swagger.v3.oas.annotations.media.Schema;

public class DockControllerConfiguration {

	@Schema(description = "The short identifier that has been assigned to this dock")
	private String shortId;

	@Schema(description = "The static network configuration of the dock, if any")
	private StaticNetworkOptions staticNetworkOptions;

	@Schema(description = "The current agent configuration of the dock")
	private AgentConfiguration agentConfiguration;

	/**
	 * security and networkAuth are public and have no getters, so they are read and written
	 * directly; basBootstrapConfiguration is also public but has a getter as well.
	 */
	@Schema(description = "The security options set for this dock")
	public SecurityOptionsAdto security;

	@Schema(description = "The network authentication options currently set on this dock")
	public NetworkAuthAdto networkAuth;

	@Schema(description = "The RTA configuration for the dock if enabled")
	public DockControllerBasConfiguration basBootstrapConfiguration;

	/**
	 * Leaves all fields null; only subclasses and this class can call it.
	 */
	protected DockControllerConfiguration() {
	}

	public DockControllerConfiguration(String shortId, StaticNetworkOptions staticNetworkOptions,
			AgentConfiguration agentConfiguration, SecurityOptionsAdto security, NetworkAuthAdto networkAuth,
			DockControllerBasConfiguration basBootstrapConfiguration) {
		this.shortId = shortId;
		this.staticNetworkOptions = staticNetworkOptions;
		this.agentConfiguration = agentConfiguration;
		this.security = security;
		this.networkAuth = networkAuth;
		this.basBootstrapConfiguration = basBootstrapConfiguration;
	}

	@Override
	public String toString() {
		return JsonElementUtil.toString(MetadataGsonBuilder.createWebApiGson(false), this);
	}

	public enum NetworkingType {
		DHCP, STATIC;
	}

	public String getShortId() {
		return shortId;
	}

	public StaticNetworkOptions getStaticNetworkOptions() {
		return staticNetworkOptions;
	}

	public AgentConfiguration getAgentConfiguration() {
		return agentConfiguration;
	}

	public DockControllerBasConfiguration getBasBootstrapConfiguration() {
		return basBootstrapConfiguration;
	}

	/**
	 * Requires non-null adto and adto.network, since adto.network.auth is read directly. enableBas
	 * null or false gives no RTA configuration; true gives an empty DockControllerBasConfiguration
	 * with all fields null.
	 */
	public static DockControllerConfiguration fromAdto(DockControllerConfigurationAdto adto) {
		return new DockControllerConfiguration(adto.shortId, StaticNetworkOptions.fromAdto(adto.network),
				AgentConfiguration.fromAdto(adto.agent), adto.security, adto.network.auth,
				(adto.enableBas != null && adto.enableBas) ? new DockControllerBasConfiguration() : null);
	}
}
