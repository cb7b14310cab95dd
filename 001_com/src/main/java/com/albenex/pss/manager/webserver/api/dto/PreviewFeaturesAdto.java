/*
 * Copies the preview feature toggles from Settings.getPreviewFeatureSettings into flat boolean
 * fields, after the base settings part is filled with the readOnly flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.PreviewFeatureSettings;
import com.albenex.pss.manager.model.Settings;

public class PreviewFeaturesAdto extends BaseSettingsAdto {
    /**
     * Starts false and the constructor never changes it, so it stays false unless a caller sets
     * it.
     */
    public boolean noPreviewFeatures = false;

    public boolean enableVideoEncoder;
    public boolean enableApxRadioIntegration;
    public boolean enableExperimentalUi;
    public boolean enableWgRemoteRecord;
    public boolean enableGcpStorage;
    public boolean enableMediaSearchOnMap;

    public PreviewFeaturesAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        // Must return non-null, because its fields are read directly.
        PreviewFeatureSettings previewFeatures = settings.getPreviewFeatureSettings();
        this.enableVideoEncoder = previewFeatures.enableVideoEncoder;
        this.enableApxRadioIntegration = previewFeatures.enableApxRadioIntegration;
        this.enableExperimentalUi = previewFeatures.enableExperimentalUi;
        this.enableWgRemoteRecord = previewFeatures.enableWgRemoteRecord;
        this.enableGcpStorage = previewFeatures.enableGcpStorage;
        this.enableMediaSearchOnMap = previewFeatures.enableMediaSearchOnMap;
    }
}
