/*
 * Holds on/off switches for preview features as a serializable value object, which Hibernate
 * stores as JSON through the nested user type. Two instances are equal when every flag matches.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;

public class PreviewFeatureSettings implements Serializable {
    private static final long serialVersionUID = 7161252086911492179L;

    public static class PreviewFeatureSettingsUserType extends JsonUserType<PreviewFeatureSettings> {
        public PreviewFeatureSettingsUserType() {
            super(PreviewFeatureSettings.class);
        }
    }

    /**
     * Public mutable fields. A new flag must be added to getDefault, hashCode and equals together,
     * or two settings differing only in that flag would compare equal.
     */
    public boolean enableVideoEncoder;
    public boolean enableApxRadioIntegration;
    public boolean enableExperimentalUi;
    public boolean enableWgRemoteRecord;
    public boolean enableGcpStorage;
    public boolean enableMediaSearchOnMap;

    /**
     * Every flag starts off, matching a new instance's Java defaults. A fresh object is returned
     * on each call, so callers can change it without affecting others.
     */
    public static PreviewFeatureSettings getDefault() {
        PreviewFeatureSettings settings = new PreviewFeatureSettings();
        settings.enableVideoEncoder = false;
        settings.enableApxRadioIntegration = false;
        settings.enableExperimentalUi = false;
        settings.enableWgRemoteRecord = false;
        settings.enableGcpStorage = false;
        settings.enableMediaSearchOnMap = false;
        return settings;
    }

    @Override
    public int hashCode() {
        // Hashes the same six flags that equals compares, which keeps equal objects hashing alike.
        return ObjectUtil.hashCode(enableVideoEncoder, enableApxRadioIntegration, enableExperimentalUi,
                enableWgRemoteRecord, enableGcpStorage, enableMediaSearchOnMap);
    }

    @Override
    public boolean equals(Object o) {
        if(this==o) return true;
        // Using getClass rather than instanceof means an instance of a subclass never equals a
        // plain instance.
        if(o==null || getClass()!=o.getClass()) return false;

        final PreviewFeatureSettings that = (PreviewFeatureSettings) o;
        return enableVideoEncoder==that.enableVideoEncoder
                && enableApxRadioIntegration==that.enableApxRadioIntegration
                && enableExperimentalUi==that.enableExperimentalUi
                && enableWgRemoteRecord==that.enableWgRemoteRecord
                && enableGcpStorage == that.enableGcpStorage
                && enableMediaSearchOnMap == that.enableMediaSearchOnMap
                ;
    }
}
