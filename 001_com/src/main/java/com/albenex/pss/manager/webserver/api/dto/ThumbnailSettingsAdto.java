/*
 * Exposes the thumbnail expression strings for audio, PDF and other media, and whether thumbnail
 * watermarking is enabled, all read from Settings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class ThumbnailSettingsAdto extends BaseSettingsAdto {

    public String thumbnailExpressionAudio;
    public String thumbnailExpressionPdf;
    public String thumbnailExpressionOther;
    public boolean thumbnailWatermarkEnabled;

    public ThumbnailSettingsAdto(final Settings settings, final boolean canEditAll) {
        super(settings, canEditAll);
        thumbnailExpressionAudio = settings.getThumbnailExpressionAudio();
        thumbnailExpressionPdf = settings.getThumbnailExpressionPdf();
        thumbnailExpressionOther = settings.getThumbnailExpressionOther();
        thumbnailWatermarkEnabled = settings.getThumbnailWatermarkSettings().enabled;
    }

}
