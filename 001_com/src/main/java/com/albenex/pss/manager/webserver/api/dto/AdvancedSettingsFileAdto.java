/*
 * Settings view for the advanced settings file, including whether its configuration is redirected
 * to another path.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class AdvancedSettingsFileAdto extends BaseSettingsAdto {

	public boolean redirectConfigEnabled;
	public String redirectConfigPath;
	public boolean redirectReadonly;
	
	public String fileText;
	
	public AdvancedSettingsFileAdto(Settings settings, String redirectConfigPath, boolean redirectReadonly, boolean readOnly) {
		super(settings, readOnly);
		// A non-null redirect path is all that turns redirection on. fileText is not set here and
		// stays null until it is assigned.
		this.redirectConfigEnabled = redirectConfigPath != null;
		this.redirectConfigPath = redirectConfigPath;
		this.redirectReadonly = redirectReadonly;
	}

}
