/*
 * Reads and updates the VMA security settings: whether VMA is enabled, plus server and client
 * strictness. The read also reports which controls the caller may use, and the update validates
 * the request before handing it to the configuration updater, then re-reads the result.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.vma.VmaConfigurationUpdater;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.dto.VmaSecurityConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.VMA_CONFIGURATION_VIEW)
public class VmaConfigurationResource extends PssSubResource {

	protected VmaConfigurationResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public VmaSecurityConfigAdto getConfig() {
		final Logic logic = getLogic();
		final Settings settings = logic.getSettings().get();
		// The DTO is marked read-only when the caller lacks the edit permission.
		final boolean readOnly = !hasPermission(PssPermission.VMA_CONFIGURATION_EDIT);
		final boolean canViewSystemVmaCA = hasPermission(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW);
		// Client/server certificate authentication can only be enabled while a live VMA
		// certificate chain exists.
		final boolean canEnableClientServerCertAuth = logic.certificateLogic().vmaCertLogic().getLiveCertificate().get() != null;
		final boolean canConfigureClientStrictMode = logic.getInitSettings().isVmaDeviceStrictModePreview();
		// The preview flag from init settings decides whether client strict mode is offered at
		// all.
		return new VmaSecurityConfigAdto(settings, readOnly, canEnableClientServerCertAuth, canViewSystemVmaCA, canConfigureClientStrictMode);
	}

	@PUT
	@PssPermissionRequired(PssPermission.VMA_CONFIGURATION_EDIT)
	public VmaSecurityConfigAdto updateConfig(VmaSecurityConfigAdto adto) {
		if (adto == null) {
			throw badRequest("No data");
		}
		// Checks run in a fixed order, and the first failure is returned as a bad request. Server
		// STRICT is always refused, while client STRICT is allowed only when the preview flag is
		// set.
		if (adto.serverStrictness == null) {
			throw badRequest("Missing server strictness");
		}
		if (adto.serverStrictness == VmaSecurityConfig.VmaSecurityMode.STRICT) {
			throw badRequest("Unsupported server strictness option");
		}
		if (adto.clientStrictness == null) {
			throw badRequest("Missing client strictness");
		}
		if (adto.clientStrictness == VmaSecurityConfig.VmaSecurityMode.STRICT && !getLogic().getInitSettings().isVmaDeviceStrictModePreview()) {
			throw badRequest("Unsupported client strictness option");
		}

		final VmaConfigurationUpdater vmaConfigurationUpdater = getLogic().vmaLogic().getConfigurationUpdater(getAuditSession());
		vmaConfigurationUpdater.update(adto.enabled, adto.serverStrictness, adto.clientStrictness);

		// Returns a fresh read, so the response shows the stored settings and the caller's current
		// permissions.
		return getConfig();
	}

}
