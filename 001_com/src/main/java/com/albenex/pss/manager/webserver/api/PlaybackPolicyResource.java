/*
 * Views and edits the playback policy. The GET marks the result read-only when the caller lacks
 * edit permission. The PUT validates the request and writes the reason delay, downloader
 * protection and player quality through the shared settings update, then returns a re-read of the
 * stored values.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.PlaybackPolicyAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW)
public class PlaybackPolicyResource extends PssSubResource {

    public PlaybackPolicyResource(PssResourceContext ctxt) {
        super(ctxt);
    }

    @GET
    public PlaybackPolicyAdto getPlaybackPolicyConfig() {
        boolean readOnly = !hasPermission(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT);
        return SettingsResource.withLocked(this,
                s -> new PlaybackPolicyAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT)
    public PlaybackPolicyAdto setPlaybackPolicyConfig(PlaybackPolicyAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // A negative delay is refused only when the policy is enabled; when it is disabled the
        // value is ignored.
        if (adto.playbackPolicyEnabled && adto.playbackReasonRequiredSecsSinceRecorded < 0) {
            throw badRequest("Invalid playbackReasonRequiredSecsSinceRecorded");
        }

        SettingsResource.updateSettings(this, adto, (settings) -> {
            // A disabled policy is stored as null rather than as a number: enabled with 3600
            // stores 3600, and disabled stores null.
            settings.setPlaybackReasonRequiredSecsSinceRecorded(
                    (adto.playbackPolicyEnabled) ? adto.playbackReasonRequiredSecsSinceRecorded
                                                 : null);
            settings.setVideoDownloaderProtection(adto.videoDownloaderProtection);
            settings.updatePlayerSettings(adto.quality);
        });

        return getPlaybackPolicyConfig();
    }
}
