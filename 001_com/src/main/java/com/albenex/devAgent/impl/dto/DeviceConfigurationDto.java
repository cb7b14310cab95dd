/*
 * Groups a device's configuration: opaque and assignment JSON left unparsed, a shareable key,
 * short id and generic settings.
 */
package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonElement;

public class DeviceConfigurationDto {
    public JsonElement opaque;
    public JsonElement assignment;
    public KeyDto shareableKey;
    public String shortId;
    public GenericSettingsAdto genericSettings;
}
