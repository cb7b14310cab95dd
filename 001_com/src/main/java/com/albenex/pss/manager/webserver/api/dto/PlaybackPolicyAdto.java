/*
 * Builds the playback policy view from Settings. The policy counts as enabled exactly when a
 * reason-required threshold in seconds is configured. Downloader protection and the default
 * quality are copied as they are.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.VideoDownloaderProtection;

public class PlaybackPolicyAdto extends BaseSettingsAdto {
    public boolean playbackPolicyEnabled;

    public int playbackReasonRequiredSecsSinceRecorded;

    public VideoDownloaderProtection videoDownloaderProtection;

    public PlayQuality quality;

    public PlaybackPolicyAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        // A null threshold disables the policy and leaves the seconds field at 0; unboxing happens
        // only when the value is non-null. Example: 300 gives enabled true and 300, while null
        // gives false and 0.
        Integer threshold = settings.getPlaybackReasonRequiredSecsSinceRecorded();
        this.playbackPolicyEnabled = (threshold != null);
        if (this.playbackPolicyEnabled) {
            this.playbackReasonRequiredSecsSinceRecorded = threshold;
        }
        this.videoDownloaderProtection = settings.getVideoDownloaderProtection();
        // Quality comes from getSafeDefaultPlaybackQuality rather than a raw stored value.
        this.quality = settings.getSafeDefaultPlaybackQuality();
    }
}
