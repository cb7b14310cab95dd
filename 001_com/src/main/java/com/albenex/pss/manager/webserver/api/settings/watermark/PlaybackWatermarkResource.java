/*
 * Serves the playback watermark settings as a request-scoped subresource: reading them, replacing
 * them, and rendering a JPEG preview of a watermark profile. GET builds the settings DTO from the
 * current settings and marks it read-only when the caller lacks the edit permission. PUT validates
 * the DTO, stores the profile as a JSON string through the settings updater, then answers with a
 * fresh GET so the reply shows what was stored. POST /preview turns a posted profile into
 * watermarks, has the watermark service render them, and streams the bytes back as a file
 * download. The class-level annotation requires view permission for every method, and PUT also
 * requires edit permission.
 */
package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.WebApplicationExceptionBuilder;
import com.albenex.pss.manager.webserver.api.dto.WatermarkSettingsAdto;
import com.albenex.pss.manager.webserver.api.settings.SettingsUpdater;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkProvider;
import com.albenex.pss.mediaserver.watermark.WatermarkProviderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkService;
import com.albenex.pss.spring.ProvidersConfiguration;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.List;
import java.util.function.Supplier;

import org.springframework.stereotype.Controller;
import org.springframework.web.context.annotation.RequestScope;

@Controller
@RequestScope
@PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW)
public class PlaybackWatermarkResource {
    
    /**
     * Longest preview side in pixels when the maxDimension query parameter is absent.
     */
    private static final int DEFAULT_MAX_DIMENSION = 640;
    /**
     * Preview quality when the quality query parameter is absent.
     */
    private static final PlayQuality DEFAULT_PLAY_QUALITY = PlayQuality.STANDARD;
    private static final Log LOG = Log.makeLog();
    
    /**
     * Needed only for the preview download cookie, which takes the request and its secure flag.
     */
    private final HttpServletRequest request;
    private final WebApplicationExceptionBuilder exceptionBuilder;
    private final WatermarkProviderFactory watermarkProviderFactory;
    private final WatermarkService watermarkService;
    /**
     * Settings and the permission checker are fetched through suppliers on each call rather than
     * once at construction.
     */
    private final Supplier<Settings> settingsProvider;
    private final Supplier<ProvidersConfiguration.UserPermissionChecker> userPermissionCheckerProvider;
    private final SettingsUpdater settingsUpdater;
    private final JsonSerializer jsonSerializer;
    
    protected PlaybackWatermarkResource(HttpServletRequest request, WebApplicationExceptionBuilder exceptionBuilder, WatermarkProviderFactory watermarkProviderFactory,
            WatermarkService watermarkService, Supplier<Settings> settingsProvider, 
            Supplier<ProvidersConfiguration.UserPermissionChecker> userPermissionCheckerProvider, SettingsUpdater settingsUpdater,
            JsonSerializer jsonSerializer) {
        super();
        this.request = request;
        this.exceptionBuilder = exceptionBuilder;
        this.watermarkProviderFactory = watermarkProviderFactory;
        this.watermarkService = watermarkService;
        this.settingsProvider = settingsProvider;
        this.userPermissionCheckerProvider = userPermissionCheckerProvider;
        this.settingsUpdater = settingsUpdater;
        this.jsonSerializer = jsonSerializer;
    }
    
    @GET
    public WatermarkSettingsAdto getWatermarkSettings() {
        ProvidersConfiguration.UserPermissionChecker userPermissionChecker = userPermissionCheckerProvider.get();
        // View permission is already enforced on the class, so this only decides whether the
        // client may edit, not whether it may read.
        boolean readOnly = !userPermissionChecker.hasPermission(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT);
        return WatermarkSettingsAdto.of(settingsProvider.get(), readOnly);
    }
    
    @PUT
    @PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT)
    public WatermarkSettingsAdto updateWatermarkSettings(WatermarkSettingsAdto adto) {
        // Parsing runs before the update, so a bad request is rejected with 400 and the stored
        // settings are left untouched.
        WatermarkSettings newSettings = parseSettingsAdto(adto);
        settingsUpdater.update(adto, settings -> settings.updateWatermarkSettings(newSettings));
        // Re-reading through GET returns the settings as now stored, with the read-only flag
        // recomputed.
        return getWatermarkSettings();
    }

    /**
     * Accepts three shapes: a profile whose watermarks list is not null, or no profile while
     * disabled. For example, enabled=false with no configuration yields disabled settings and a
     * null JSON value, but enabled=true with no configuration is a 400.
     */
    protected WatermarkSettings parseSettingsAdto(WatermarkSettingsAdto adto) {
        WatermarkProfileConfig profile = adto.configuration;
        if (profile != null) {
            if (profile.watermarks() == null) {
                throw exceptionBuilder.badRequest("Invalid watermark configuration");
            }
        } else if (adto.enabled) {
            throw exceptionBuilder.badRequest("Configuration required if watermarks enabled");
        }
        // The profile is kept as its serialized JSON string, and an absent profile stays null.
        return WatermarkSettings.of(adto.enabled, profile != null ? jsonSerializer.serialize(profile) : null);
    }
    
    @POST
    @Path("/preview")
    @Produces("image/jpeg")
    public Response generatePreview(WatermarkProfileConfig config, 
            @QueryParam("maxDimension") Integer maxDimension, @QueryParam("quality") Integer quality) {
        try {
            // Building watermarks from the posted config can fail; any such failure falls into the
            // generic catch below.
            WatermarkProvider watermarkProvider = watermarkProviderFactory.create(config);
            List<Watermark> watermarks = watermarkProvider.getWatermarks();

            // A null query parameter falls back to the defaults above, and a quality index is
            // converted through toPlayQuality.
            byte[] image = watermarkService.getPreviewImage(watermarks, 
                            maxDimension != null ? maxDimension : DEFAULT_MAX_DIMENSION,
                            quality != null ? toPlayQuality(quality) : DEFAULT_PLAY_QUALITY);
            // The image is fully rendered before the response is built, and the lambda only copies
            // those bytes when the body is written.
            StreamingOutput streamingOutput = outputStream -> outputStream.write(image);
            return Response.ok(streamingOutput)
                    .type("image/jpeg")
                    .header("Content-Disposition", FileUtil.filenameAsCDAttachment("watermark_preview.jpg"))
                    .header("Set-Cookie", HttpUtil.createFileDownloadCookie(request, true, request.isSecure()))
                    .build();
        } catch (InterruptedException e) {
            String message = "Generating watermark preview has been interrupted";
            LOG.error(message);
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw exceptionBuilder.build("errorWatermarkPreview", message);
        } catch (Exception e) {
            LOG.error(e, "Unable to retrieve watermark preview image: " + e.getMessage());
            // An exception that is already a PssWebApplicationException is rethrown unchanged to
            // keep its own response. Any other exception is wrapped under the
            // errorWatermarkPreview key, using its message.
            throw e instanceof PssWebApplicationException 
                    ? (PssWebApplicationException) e 
                    : exceptionBuilder.build("errorWatermarkPreview", e.getMessage());
        }
    }

    /**
     * Shifts the client value up by one, so the enum's first constant is never returned. The
     * shifted index must lie between 1 and length-1. If the enum had four constants, value 2 gives
     * index 3 and that constant, while value 3 gives index 4 and INVALID, as does -1, which gives
     * index 0.
     */
    private PlayQuality toPlayQuality(int value) { 
        int idx = value + 1;
        return idx > 0 && idx < PlayQuality.values().length ? PlayQuality.values()[idx] : PlayQuality.INVALID;
    }
}
