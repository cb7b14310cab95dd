/*
 * Settings view of the CCAware configuration: the base holds the settings version and read-only
 * flag, and the constructor copies the config fields when a config exists, masking the client
 * secret.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.Settings;

public class CCAwareConfigAdto extends BaseSettingsAdto {
	
	public boolean enabled;
	public String agencyId;
	public String customerId;
	public String authenticationHost;
	public String serviceHost;
	public String clientId;
	
	/**
	 * Never carries the stored secret: it is null when none is set and a fixed placeholder
	 * otherwise.
	 */
	@JsonRedact
	public String clientSecret;
	
	public final boolean licensed;
	
	public CCAwareConfigAdto(Settings settings, boolean readOnly, boolean licensed) {
		super(settings, readOnly);
		this.licensed = licensed;
		
		CCAwareConfig config = settings.getCcAwareConfig();
		// With no stored config, enabled stays false and every string stays null, while licensed
		// is still set.
		if (config != null) {
			this.enabled = config.enabled;
			this.agencyId = config.agencyId;
			this.customerId = config.customerId;
			this.authenticationHost = config.authenticationHost;
			this.serviceHost = config.serviceHost;
			this.clientId = config.clientId;
			this.clientSecret = config.clientSecret == null ? null : "-(noChange)-";
		}
	}

}
