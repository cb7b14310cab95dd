/*
 * Holds companion-app service settings in boxed types, so any field can stay null when unset.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.JsonRedact;

public class BleCompanionAppServiceSettingsAdto {
	public Boolean enable;
	public String uniqueUserId;
	/**
	 * Only the secret carries the JsonRedact marker.
	 */
	@JsonRedact
	public String secret;
	public Integer informationReportRate;
	public String net;
	public BleCompanionAppAdvertisementPolicy advertisementPolicy;
}
