/*
 * Serves the playback watermark settings over REST. GET returns the current settings, marked
 * read-only unless the caller may edit. PUT checks and stores new settings, then returns a fresh
 * read. POST /preview renders a JPEG for a posted watermark profile that has not been saved. The
 * preview builds a watermark provider from that profile, then a watermark service for the current
 * logic and visit, and streams the bytes the service returns.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.manager.webserver.api.dto.WatermarkSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkProvider;
import com.albenex.pss.mediaserver.watermark.WatermarkService;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.List;

@PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW)
public class PlaybackWatermarkResource extends PssSubResource {

	private static final int DEFAULT_MAX_DIMENSION = 640;

	private static final PlayQuality DEFAULT_PLAY_QUALITY = PlayQuality.STANDARD;

	private static final Log LOG = Log.makeLog();

	public PlaybackWatermarkResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public WatermarkSettingsAdto getWatermarkSettings() {
		// Edit permission is only checked here, not required, so viewers still get the settings,
		// just marked read-only.
		final boolean readOnly = !hasPermission(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> WatermarkSettingsAdto.of(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT)
	public WatermarkSettingsAdto updateWatermarkSettings(WatermarkSettingsAdto adto) {
		// Parsing runs before the update, so an invalid DTO is rejected as a bad request before
		// any stored settings change.
		WatermarkSettings newSettings = parseSettingsAdto(adto);
		SettingsResource.updateSettings(this, adto, settings -> settings.updateWatermarkSettings(newSettings));
		return getWatermarkSettings();
	}

	protected static WatermarkSettings parseSettingsAdto(WatermarkSettingsAdto adto) {
		WatermarkProfileConfig profile = adto.configuration;
		// A configuration may be missing only while watermarks are disabled. One that is present
		// must carry a non-null watermark list, even when disabled.
		if (profile != null) {
			if (profile.watermarks() == null) {
				throw badRequest("Invalid watermark configuration");
			}
		} else if (adto.enabled) {
			throw badRequest("Configuration required if watermarks enabled");
		}
		return WatermarkSettings.of(adto.enabled, JsonUtil.serialize(profile));
	}

	@POST
	@Path("/preview")
	@Produces("image/jpeg")
	public Response generatePreview(WatermarkProfileConfig config, @QueryParam("maxDimension") Integer maxDimension, @QueryParam("quality") Integer quality) {
		Logic logic = getLogic();
		WatermarkLogic watermarkLogic = logic.watermarkLogic();
		try {
			WatermarkProvider watermarkProvider = watermarkLogic.watermarkProviderFactory().create(config);
			List<Watermark> watermarks = watermarkProvider.getWatermarks();
			WatermarkService watermarkService = watermarkLogic.watermarkServiceFactory().create(logic, getVisit());
			// Missing query parameters fall back to a 640 pixel maximum dimension and standard
			// quality. A supplied quality is mapped through toPlayQuality.
			byte[] image = watermarkService.getPreviewImage(watermarks, maxDimension != null ? maxDimension : DEFAULT_MAX_DIMENSION, quality != null ? toPlayQuality(quality) : DEFAULT_PLAY_QUALITY);

			StreamingOutput streamingOutput = outputStream -> {
				outputStream.write(image);
			};

			return Response.ok(streamingOutput).type("image/jpeg").header("Content-Disposition", FileUtil.filenameAsCDAttachment("watermark_preview.jpg")).header("Set-Cookie", HttpUtil.createFileDownloadCookie(getResourceContext().getHttpRequest(), true, useSecureCookies())).build();
		} catch (InterruptedException e) {
			String message = "Generating watermark preview has been interrupted";
			LOG.error(message);
			// Restore interrupted state...
			Thread.currentThread().interrupt();
			throw new PssWebApplicationException("errorWatermarkPreview", message);
		} catch (Exception e) {
			LOG.error(e, "Unable to retrieve watermark preview image: " + e.getMessage());
			// Application exceptions raised inside the block pass through unchanged. Any other
			// exception is logged and wrapped in a preview error that carries its message.
			if (e instanceof PssWebApplicationException) {
				throw (PssWebApplicationException) e;
			}
			throw new PssWebApplicationException("errorWatermarkPreview", e.getMessage());
		}
	}

	private PlayQuality toPlayQuality(int value) {
		// The value is shifted up by one before it indexes the enum, so the first constant is
		// never returned. For example, 0 maps to the second constant, -1 gives index 0 and so
		// INVALID, and values().length - 1 lands past the end and also gives INVALID.
		value++;
		return value > 0 && value < PlayQuality.values().length ? PlayQuality.values()[value] : PlayQuality.INVALID;
	}
}
