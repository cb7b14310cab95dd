/*
 * Exposes the player settings as a REST sub-resource. GET returns them marked read-only unless the
 * caller holds the edit permission. PUT needs that permission, stores the submitted quality and
 * returns a fresh read.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.PlayerSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.XXX_PLAYER_SETTINGS_VIEW)
public class PlayerSettingsResource extends PssSubResource {

	public PlayerSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public PlayerSettingsAdto getPlayerSettings() {
		final boolean readOnly = !hasPermission(PssPermission.XXX_PLAYER_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> new PlayerSettingsAdto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.XXX_PLAYER_SETTINGS_EDIT)
	public PlayerSettingsAdto updatePlayerSettings(PlayerSettingsAdto adto) {
		// A missing quality is refused with a plain 400 before any settings are touched.
		if (adto.quality == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		SettingsResource.updateSettings(this, adto, s -> s.updatePlayerSettings(adto.quality));
		return getPlayerSettings();
	}
}
