/*
 * Exposes three TVM display switches read from the system settings, on top of the shared fields
 * set by BaseSettingsAdto.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class TvmSettingsAdto extends BaseSettingsAdto {
	public boolean showTvmEventsPanel;
	public boolean tvmGlobalWallEnabled;
    public boolean tvmUserWallEnabled;

	public TvmSettingsAdto(Settings systemSettings, boolean readOnly) {
		super(systemSettings, readOnly);
		
		this.showTvmEventsPanel = systemSettings.getShowTvmEventsPanel();
		this.tvmGlobalWallEnabled = systemSettings.getTvmGlobalWallEnabled();
        this.tvmUserWallEnabled = systemSettings.getTvmUserWallEnabled();
	}
}
