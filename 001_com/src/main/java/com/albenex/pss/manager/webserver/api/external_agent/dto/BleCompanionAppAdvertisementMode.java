/*
 * Names the two advertisement modes a companion-app policy can select.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum BleCompanionAppAdvertisementMode {
	ALWAYS_ON,
	PROXIMITY_SECURITY,
}
