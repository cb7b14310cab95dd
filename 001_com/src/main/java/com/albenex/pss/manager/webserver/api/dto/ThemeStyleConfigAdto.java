package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

/**
 * The theme's colours as configured (unset or invalid ones filled from the brand's), with the
 * brand's own colours for the client to reset to.
 */
public class ThemeStyleConfigAdto extends BaseSettingsAdto {

	public ThemeStyleAdto config;
	public ThemeStyleAdto defaults;

	protected ThemeStyleConfigAdto() {
	}

	public ThemeStyleConfigAdto(Settings settings, boolean readOnly, ThemeStyleAdto config, ThemeStyleAdto defaults) {
		super(settings, readOnly);
		// Both styles are kept by reference as passed. The constructor fills no colours, so the
		// caller supplies them already filled.
		this.config = config;
		this.defaults = defaults;
	}
}
