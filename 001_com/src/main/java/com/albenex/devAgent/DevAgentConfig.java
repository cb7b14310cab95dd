/*
 * Mutable holder of the settings passed to DevAgent.configure: server address, API credentials,
 * device id, feature flags, an optional HTTP client, an attachment listener, and extra
 * capabilities with their command handlers.
 */
package com.albenex.devAgent;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class DevAgentConfig {
	public URI server;
	public String apiKey;
	public String apiSecret;
	public String did;
	public String agentType;
	public boolean noUpgrade;
	public boolean allowFactoryReset;
	public DevAgentHttpClient httpClient;
	public boolean singleEndpoint;
	public DevAgentAttachmentListener attachmentListener;
	public List<String> additionalCapabilities;
	public Map<String, DevAgentAdditionalCommandHandler> additionalCommands;
	public boolean useBlePairingDb;
	public String agentOpaque;
}
