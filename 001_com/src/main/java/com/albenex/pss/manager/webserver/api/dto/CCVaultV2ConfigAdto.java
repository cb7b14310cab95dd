/*
 * Settings view of a CCVaultV2Config plus two values supplied by the caller; the client secret
 * goes out masked.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.ccvault.CCVaultMode;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.model.Settings;

public class CCVaultV2ConfigAdto extends BaseSettingsAdto {
	
	public boolean enabled;
	public String agencyId;
	public String authEndpoint;
	public String vaultHost;
	public String clientId;
	public String clientSecret;
	
	public CCVaultV2Config.VaultCommitUserType vaultUserType;
	public String vaultUser;

	public boolean incidentCommitAvailable;
	public boolean incidentCommitEnabled;

	public CCVaultMode licensedMode;
	
	/**
	 * Leaves every field at its default: version 0, readOnly false, enabled false, strings null.
	 */
	public CCVaultV2ConfigAdto() {
	}

	public CCVaultV2ConfigAdto(
			Settings systemSettings,
			boolean readOnly,
			CCVaultV2Config ccVaultV2Config,
			CCVaultMode licensedMode,
			boolean incidentCommitAvailable
	) {
		// ccVaultV2Config is read without a null check, unlike the optional config in
		// CCAwareConfigAdto.
		super(systemSettings, readOnly);
		this.enabled = ccVaultV2Config.enabled;
		this.agencyId = ccVaultV2Config.agencyId;
		this.authEndpoint = ccVaultV2Config.authEndpoint;
		this.vaultHost = ccVaultV2Config.vaultHost;
		this.clientId = ccVaultV2Config.clientId;
		// A null secret stays null, so a client can tell it is unset; any stored secret becomes
		// the placeholder.
		this.clientSecret = ccVaultV2Config.clientSecret == null ? null : "-(noChange)-";
		this.vaultUserType = ccVaultV2Config.vaultUserType;
		this.vaultUser = ccVaultV2Config.vaultUser;
		this.incidentCommitEnabled = ccVaultV2Config.incidentCommitEnabled;
		
		// These are caller inputs rather than config values, so the config alone cannot change
		// them.
		this.incidentCommitAvailable = incidentCommitAvailable;
		this.licensedMode = licensedMode;
	}
}
