/*
 * Reads and updates the video list's dashboard and search display modes and order-by modes,
 * through SettingsResource helpers. The class annotation requires VIDEO_LIST_SETTINGS_VIEW for
 * both endpoints. Reading marks the result read-only when the caller lacks
 * VIDEO_LIST_SETTINGS_EDIT, which updating also requires.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.VideoListSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired({
    PssPermission.VIDEO_LIST_SETTINGS_VIEW
})
public class VideoListSettingsResource extends PssSubResource {

    public VideoListSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public VideoListSettingsAdto getVideoListSettings() {
        boolean readOnly = !hasPermission(PssPermission.VIDEO_LIST_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new VideoListSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.VIDEO_LIST_SETTINGS_EDIT)
    public VideoListSettingsAdto updateVideoListSettings(VideoListSettingsAdto adto) {
        // All four modes are required; any null rejects the whole request with 400 before the
        // settings are touched.
        if (adto.dashboardVideoDisplayMode == null
            || adto.dashboardVideoOrderByMode == null
            || adto.searchVideoDisplayMode == null
            || adto.searchVideoOrderByMode == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        SettingsResource.updateSettings(this, adto, (settings) -> {
            settings.setDashboardVideoDisplayMode(adto.dashboardVideoDisplayMode);
            settings.setDashboardVideoOrderByMode(adto.dashboardVideoOrderByMode);
            settings.setSearchVideoDisplayMode(adto.searchVideoDisplayMode);
            settings.setSearchVideoOrderByMode(adto.searchVideoOrderByMode);
        });

        // The response is read back through the GET handler, so it reflects the stored settings
        // and the caller's read-only flag.
        return getVideoListSettings();
    }
}
