/*
 * Settings view that adds the clearance client id to the base version and read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class ClearanceAuthSettingsAdto extends BaseSettingsAdto {
	
	public String clearanceClientId;

	/**
	 * Leaves every field at its default.
	 */
	protected ClearanceAuthSettingsAdto() {
	}
	
	public ClearanceAuthSettingsAdto(Settings settings, boolean readOnly, String clientId) {
		super(settings, readOnly);
		this.clearanceClientId = clientId;
	}


}
