/*
 * Abstract base for settings payloads, carrying the settings version and a read-only flag that
 * subclasses set through one of its constructors.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public abstract class BaseSettingsAdto {
	
	public long settingsVersion;
	
	public boolean readOnly;
	
	/**
	 * Leaves the version at 0 and readOnly false, so subclasses can be built empty.
	 */
	protected BaseSettingsAdto() {
	}
	
	protected BaseSettingsAdto(Settings settings, boolean readOnly) {
		this(settings.getVersion().longValue(), readOnly);
	}

	protected BaseSettingsAdto(long settingsVersion, boolean readOnly) {
		this.settingsVersion = settingsVersion;
		this.readOnly = readOnly;
	}

}
