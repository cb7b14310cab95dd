/*
 * Copies an agent configuration into a transfer object, turning the model's feed strategy into
 * this class's option enum.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AgentConfiguration;

public class AgentConfigurationAdto {
	
	public enum AgentFeedStrategyOption {
		DEFAULT,
		LONG_POLL,
		WEB_SOCKET;
	}
	
	public String apiHost;
	public Integer apiPort;
	public Boolean apiSsl;
	
	public String apiKey;
	public String apiSecret;
	
	public AgentFeedStrategyOption apiAgentFeedStrategy;

	protected AgentConfigurationAdto() {}

	public AgentConfigurationAdto(AgentConfiguration ac) {
		this.apiHost = ac.getApiHost();
		this.apiPort = ac.getApiPort();
		this.apiSsl = ac.getApiSsl();
		
		this.apiKey = ac.getApiKey();
		this.apiSecret = ac.getApiSecret();
		this.apiAgentFeedStrategy = toAgentFeedStrategyOption(ac.getApiAgentFeedStrategy());
	}
	
	/**
	 * A null strategy maps to DEFAULT, and LONG_POLL and WEB_SOCKET map by the same name.
	 */
	private static AgentFeedStrategyOption toAgentFeedStrategyOption(AgentConfiguration.AgentFeedStrategy strategy) {
		if(strategy == null) { return AgentFeedStrategyOption.DEFAULT; }
		switch(strategy) {
			case LONG_POLL: return AgentFeedStrategyOption.LONG_POLL;
			case WEB_SOCKET: return AgentFeedStrategyOption.WEB_SOCKET;
		}
		
		// Reached for any strategy not listed in the switch, which then gives a null option.
		return null;
	}
}
