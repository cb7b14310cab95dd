/*
 * Serves the thumbnail watermark settings as a REST sub-resource. GET returns them marked
 * read-only unless the caller may edit. PUT needs the edit permission and stores only the enabled
 * flag.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailWatermarkSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW)
public class ThumbnailWatermarkResource extends PssSubResource {

	public ThumbnailWatermarkResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public ThumbnailWatermarkSettingsAdto getWatermarkSettings() {
		final boolean readOnly = !hasPermission(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> ThumbnailWatermarkSettingsAdto.of(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT)
	public ThumbnailWatermarkSettingsAdto updateWatermarkSettings(ThumbnailWatermarkSettingsAdto adto) {
		// The update goes through SettingsResource.updateSettings with the incoming DTO. The
		// response comes from a new read rather than echoing the request.
		ThumbnailWatermarkSettings newSettings = parseSettingsAdto(adto);
		SettingsResource.updateSettings(this, adto, settings -> settings.updateThumbnailWatermarkSettings(newSettings));
		return getWatermarkSettings();
	}

	protected static ThumbnailWatermarkSettings parseSettingsAdto(ThumbnailWatermarkSettingsAdto adto) {
		return ThumbnailWatermarkSettings.of(adto.enabled);
	}
}
