/*
 * Holds settings whose new-instance defaults enable both flags, with gain 27 and target level 3.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class AgcSettingsAdto {
	public boolean enable = true;
	public int compressionGaindB = 27;
	public int targetLevelDbfs = 3;
	public boolean limiterEnable = true;
}
