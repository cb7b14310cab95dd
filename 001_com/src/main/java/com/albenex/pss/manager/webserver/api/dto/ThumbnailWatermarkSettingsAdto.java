/*
 * Holds the thumbnail watermark switch together with the settings version it was read at; of()
 * takes both from the current Settings and passes the version and readOnly to the base class.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

/**
 * Whether thumbnails are watermarked.
 */
public class ThumbnailWatermarkSettingsAdto extends BaseSettingsAdto {

	public boolean enabled;

	protected ThumbnailWatermarkSettingsAdto() {
	}

	public ThumbnailWatermarkSettingsAdto(long settingsVersion, boolean readOnly, boolean enabled) {
		super(settingsVersion, readOnly);
		this.enabled = enabled;
	}

	public static ThumbnailWatermarkSettingsAdto of(Settings settings, boolean readOnly) {
		// Only the enabled flag of the watermark settings is copied; the version comes from
		// Settings itself.
		return new ThumbnailWatermarkSettingsAdto(settings.getVersion(), readOnly, settings.getThumbnailWatermarkSettings().enabled);
	}
}
