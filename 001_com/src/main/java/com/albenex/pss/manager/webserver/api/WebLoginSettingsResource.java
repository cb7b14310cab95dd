/*
 * Reads and saves the web login settings, such as the login warning, the user agreement, the
 * session timeout and elevation. It leaves locking and persistence to SettingsResource helpers.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.WebLoginSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.LOGIN_SETTINGS_VIEW)
public class WebLoginSettingsResource extends PssSubResource {

	public WebLoginSettingsResource(PssResourceContext ctxt) {
		super(ctxt);
	}

	@GET
	public WebLoginSettingsAdto getWebLoginConfig() {
		// Callers without the edit permission receive the settings marked read-only.
		final boolean readOnly = !hasPermission(PssPermission.LOGIN_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> new WebLoginSettingsAdto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.LOGIN_SETTINGS_EDIT)
	public WebLoginSettingsAdto saveWebLoginConfig(WebLoginSettingsAdto adto) {
		// Passes every DTO field to one settings update, then returns a fresh read, so the
		// response shows what was stored.
		SettingsResource.updateSettings(this, adto, settings -> settings.updateWebLoginSettings(
				adto.loginWarning, adto.requireUserAgreement, adto.userAgreement, adto.userAgreementTitle, adto.userAgreementAcceptanceText,
				adto.sessionTimeOut, adto.elevationTimeoutMinutes, adto.elevationRequiresPassword));
		return getWebLoginConfig();
	}

}
