/*
 * Provides the client's bootstrap state under /state. getState always fills the public part, then
 * adds the anonymous and logged-in parts as the visit allows, unless the caller asks for the
 * public view. The other two endpoints return only the visit's CSRF token and store an origin
 * policy on the visit. All three endpoints are marked PUBLIC.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.LocaleAdto;
import com.albenex.pss.manager.webserver.api.dto.StateAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
@Path("/state")
@PssPermissionRequired
public class StateResource extends PssRootResource {

	private static final Log LOG = Log.makeLog();
	@GET
	@Path("/current")
	@PssPermissionRequired(type = ApiAuthType.PUBLIC)
	public StateAdto getState(@QueryParam("public") boolean isPublicUrl) {
		Logic logic = getLogic();
		PssVisit visit = getVisit();
		InitSettings initSettings = logic.getInitSettings();
		// The read-only context stays open for the whole build, so the user stats lookup further
		// down runs inside it.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			PssUserOrGroup user = getLoggedInPssUser();
			SettingsController settings = logic.getSettings();
			// The client's remote address selects the default play quality for that client.
			String clientAddress = request.getRemoteAddr();
			List<String> availableHelpLocales = UiBundle.AccessorImpl.getAvailableHelpLocales();
			List<LocaleAdto> localeList = getAvailableLocales(true, hasPermission(PssPermission.LANGUAGE_VIEW));
			StateAdto state = new StateAdto();
			// The public part is filled for every caller; the vault device id is null when the
			// vault logic has no helper.
			state.setupPublic(visit,
				settings,
				initSettings.getWebserverAjaxTimeout(),
				logic.getSite().developmentMode(),
				logic.productionMode(),
				initSettings.getIncidentNoun(),
				logic.isUsingExternalDatabase(),
				logic.getDefaultPlayQuality(clientAddress),
				logic.ccVaultLogic().getHelper() != null ? logic.ccVaultLogic().getHelper().getDeviceId() : null,
				initSettings.getShowWebHelp(), availableHelpLocales, localeList);

			// With public=true both branches are skipped and only the public part is returned;
			// otherwise anonymous and logged-in setup each run when the visit allows them, so both
			// can apply.
			if (!isPublicUrl && visit.allowAnonymousAccess()) {
				state.setupAnon();
			}
			if (!isPublicUrl && visit.allowLoggedInAccess()) {
				CustomFieldSet mediaFields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
				// A visit with no logged-in user passes null stats instead of querying them.
				state.setupForLogin(user == null ? null : ctxt.db.pssUserStats.get(user), visit,
					logic.getSchemaFingerprint(), logic.gridLogic().supportsWorkers(), settings,
					settings.vdsSettings(), logic.getLiveStatsTracker().isEnabled(),
					initSettings.getBulkFetchLimitSecs(),
					initSettings.getVideoShowOldImportWarning(),
					initSettings.getPlayerKeyBindsHashMap(),
					initSettings.getPlayerKeyBindsAlwaysPropagateSet(),
					PlatformInfo.get(), logic.isUsingExternalDatabase(),
					logic.getSettings().getDashboardVideoDisplayMode(),
					logic.getSettings().getSearchVideoDisplayMode(),
					logic.getSettings().getSearchVideoOrderByMode(),
					settings.getTwoFactorAuthenticationType(),
					logic.systemHealthCheckLogic().showButton(),
					initSettings.getPlayWholeRecordingFromVideoList(),
					settings.serverUseWebSocketFeeds(),
					settings.isCentralManager() || PssOptionalFeature.hasDevices(),
					logic.userImportLogic().canIntegrateUserImportTool(),
					logic.mapsLogic().isArcGisAuthConfigured(),
					settings.getLoginByEmailSettings().type,
					initSettings.getFootageSigningCaCertificateLengthDays(),
					mediaFields,
					logic.getSettings().getWgDefaultLocale(),
					logic.ccVaultLogic().isEnabled(),
					logic.calipsaRedactionLogic().isConfigured(),
					logic.exportLogic().existsClipTrackingExportProfile(),
					// Only set it on the state if the flag is enabled AND KMS is configured
					logic.keyManagementServiceLogic().isKmsActive() && initSettings.isKryptusCertImportEnabled(),
					initSettings.getDockPreviewShowFeedStrategy(),
					initSettings.isVmaSecurityModelEnabled());
			}
			return state;
		}
	}

	@GET
	@Path("/csrf-token")
	@PssPermissionRequired(type = ApiAuthType.PUBLIC)
	@Hidden
	public StateAdto getCsrfToken() {
		PssVisit visit = getVisit();
		StateAdto state = new StateAdto();
		// The returned StateAdto carries only the token; every other field keeps its default.
		state.csrfToken = visit.getCsrfToken();
		return state;
	}

	public static class OriginRequestAdto {
		String origin;
	}

	@POST
	@Path("/origin")
	@PssPermissionRequired(type = ApiAuthType.PUBLIC)
	public void setOrigin(OriginRequestAdto originRequest) {
		// A missing body is rejected with noData, and an origin that trims to nothing with a bad
		// request, before the visit is touched.
		if (originRequest == null) {
			throw noData();
		}

		PssVisit visit = getVisit();
		String origin = StringUtil.trimToNull(originRequest.origin);
		if (origin == null) {
			LOG.warn("An origin policy was not provided");
			throw badRequest("An origin policy was not provided");
		}

		// A null visit is only logged, so the call still succeeds without storing the origin.
		if (visit != null) {
			visit.setOrigin(origin);
			LOG.info("Set the origin policy to '%s'", origin);
		} else {
			LOG.warn("Unable to set the origin policy - visit is invalid");
		}
	}
}
