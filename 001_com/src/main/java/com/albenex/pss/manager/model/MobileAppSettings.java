/*
 * Holds the mobile app settings that are stored as JSON through the nested user type. getDefault
 * supplies starting values. afterGsonDeserialize fills in the auth mode and useSsl when the JSON
 * did not set them. Equality and hashing cover five of the seven fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MobileAppSettings implements GsonObjectWithAdvancedSerialization, Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * 86,400 seconds, from 60 × 60 × 24.
     */
    public static final int   SECS_PER_DAY     = 60 * 60 * 24;

    public double             companionAppUpdateInterval;
    public double             deviceUpdateInterval;
    public boolean            smartControlWatermarksEnabled;
    public MobileAppAuthMode  smartControl2DefaultAuthMode;
    public boolean            companionAppUseSsl;
    public boolean            smartControlUseSsl;
    public boolean            useSsl;

    /**
     * Code outside this package that is not a subclass gets an instance through getDefault or
     * deserialization.
     */
    protected MobileAppSettings()
    {
    }

    public static class MobileAppSettingsUserType extends JsonUserType<MobileAppSettings>
    {
        public MobileAppSettingsUserType()
        {
            super(MobileAppSettings.class);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MobileAppSettings other = (MobileAppSettings) obj;
        // companionAppUseSsl and smartControlUseSsl are left out here, as in hashCode, so objects
        // that differ only in those two still compare equal.
        return companionAppUpdateInterval == other.companionAppUpdateInterval && deviceUpdateInterval == other.deviceUpdateInterval && smartControl2DefaultAuthMode == other.smartControl2DefaultAuthMode && smartControlWatermarksEnabled == other.smartControlWatermarksEnabled
                && useSsl == other.useSsl;
    }

    public static MobileAppSettings getDefault()
    {
        MobileAppSettings result = new MobileAppSettings();
        result.companionAppUpdateInterval = 28.0;
        result.deviceUpdateInterval = 28.0;
        result.smartControl2DefaultAuthMode = MobileAppAuthMode.CLIENT_CERTIFICATE;
        result.smartControlWatermarksEnabled = false;
        result.useSsl = false;
        // companionAppUseSsl and smartControlUseSsl keep their field default of false.
        return result;
    }

    public String toJson()
    {
        return new Gson().toJson(this);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(companionAppUpdateInterval, deviceUpdateInterval, smartControl2DefaultAuthMode, smartControlWatermarksEnabled, useSsl);
    }

    @Override
    public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields)
    {
        // When the set lacks a field name, that field gets a fallback. A missing auth mode becomes
        // CLIENT_CERTIFICATE. A missing useSsl becomes the OR of the two separate flags, so
        // companionAppUseSsl true with smartControlUseSsl false gives useSsl true.
        if (!deserializedFields.contains("smartControl2DefaultAuthMode"))
            smartControl2DefaultAuthMode = MobileAppAuthMode.CLIENT_CERTIFICATE;

        if (!deserializedFields.contains("useSsl"))
            useSsl = companionAppUseSsl || smartControlUseSsl;
    }
}
