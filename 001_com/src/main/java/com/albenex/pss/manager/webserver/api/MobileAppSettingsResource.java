/*
 * Reads and updates mobile app settings over REST and serves the Android SSL CA certificate for
 * download. Viewing needs the settings-view permission, and writing also needs edit. The GET marks
 * its result read-only for callers without edit. Reads and writes go through SettingsResource
 * helpers, and the PUT answers with a fresh GET.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.webserver.api.dto.MobileAppSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.MOBILE_APP_SETTINGS_VIEW)
public class MobileAppSettingsResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();

	public MobileAppSettingsResource(PssResourceContext ctxt) {
		super(ctxt);
	}

	@GET
	public MobileAppSettingsAdto getMobileAppSetting() {
		final boolean readOnly = !hasPermission(PssPermission.MOBILE_APP_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> {
			MobileAppSettings config = getLogic().getSettings().getMobileAppSettings();
			return new MobileAppSettingsAdto(s, readOnly, config);
		});
	}

	@PUT
	@PssPermissionRequired(PssPermission.MOBILE_APP_SETTINGS_EDIT)
	public MobileAppSettingsAdto setMobileAppSetting(MobileAppSettingsAdto adto) {
		// A missing body or a negative companion app interval is rejected with 400 before any
		// settings are touched.
		if (adto == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		if (adto.companionAppUpdateInterval < 0) {
			throw badRequest("Invalid updateInterval");
		}

		// Changes are made on the object returned by serialisedCopy and installed only through
		// updateSettings. Settings fields not assigned below keep their current values.
		MobileAppSettings mobileAppSettings = ObjectUtil
				.serialisedCopy(getLogic().getSettings().getMobileAppSettings());
		mobileAppSettings.companionAppUpdateInterval = adto.companionAppUpdateInterval;
		mobileAppSettings.deviceUpdateInterval = adto.deviceUpdateInterval;
		mobileAppSettings.useSsl = adto.useSsl;
		if (adto.smartControl2DefaultAuthMode != null) {
			// left unchanged when not supplied
			mobileAppSettings.smartControl2DefaultAuthMode = adto.smartControl2DefaultAuthMode;
		}

		mobileAppSettings.smartControlWatermarksEnabled = adto.smartControlWatermarksEnabled;

		SettingsResource.updateSettings(this, adto, settings -> settings.setMobileAppSettings(mobileAppSettings));
		// Reads the settings again so the response reflects what was stored.
		return getMobileAppSetting();
	}
	
	@GET
	@Path("ssl-cert-ca")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadSslCaCert () {
		try {
			byte[] file = getLogic().certificateLogic().compAppCertLogic().getAndroidSslCaCertificateCrtFile();
			return createFileDownloadResponse(file, "mobile-app-ssl-ca.crt", AuditTemplateType.SSL_CA_CERT_DOWNLOADED);
		} catch (Throwable t) {
			LOG.error(t, "Error generating Android SSL CA cert");
        	throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.INTERNAL_SERVER_ERROR));
		}
	}
}
