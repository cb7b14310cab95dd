package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.mediaserver.PlayQuality;

/**
 * The player settings: the quality that playback starts at.
 */
public class PlayerSettingsAdto extends BaseSettingsAdto {

	public PlayQuality quality;

	/**
	 * Leaves quality and the base fields unset; the public constructor fills them from the
	 * settings.
	 */
	protected PlayerSettingsAdto() {
	}

	public PlayerSettingsAdto(Settings settings, boolean readOnly) {
		super(settings, readOnly);
		this.quality = settings.getDefaultPlaybackQuality();
	}
}
