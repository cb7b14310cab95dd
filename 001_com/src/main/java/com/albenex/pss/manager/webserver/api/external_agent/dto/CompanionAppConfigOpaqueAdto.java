/*
 * Bundles companion-app configuration: devagent settings, opaque key and watermark strings,
 * operator name, and flags for location, live stream and streaming permission.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;

public class CompanionAppConfigOpaqueAdto {
	public DevagentConfigurationAdto devAgentConfiguration;
	public String publicKeyOpaque;
	public boolean enableAgentLocation;
	public boolean enableAgentLiveStream;
	public boolean permissionToAllowStreaming;
	public String watermarkConfigOpaque;
	public String operatorName;
}
