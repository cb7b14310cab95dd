/*
 * Wraps a timecode-track configuration together with the shared fields that BaseSettingsAdto fills
 * from the system settings and the read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class TimecodeTrackConfigSettingsAdto extends BaseSettingsAdto {
	public TimecodeTrackConfigAdto config;
	
	@SuppressWarnings("unused")
	protected TimecodeTrackConfigSettingsAdto() {
		super();
	}
	
	public TimecodeTrackConfigSettingsAdto(Settings systemSettings, boolean readOnly, TimecodeTrackConfigAdto config) {
		super(systemSettings, readOnly);
		this.config = config;
	}
}
