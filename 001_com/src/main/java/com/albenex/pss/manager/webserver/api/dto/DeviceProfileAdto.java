/*
 * Builds the API view of a device profile: identity, family, permission string, allowed
 * configurations, the profile's configuration as JSON and the family's default configuration as
 * JSON. The caller supplies the parsed configuration and the permission objects.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceProfileAllowedActions;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileDefaults;
import com.google.gson.JsonObject;

public class DeviceProfileAdto {
    public Long id;
    public String name;
    public DeviceProfileFamily family;
    public boolean isFamilyDefault;
    public boolean showExternalAppSettings;
    public String allowedActions;
    public DeviceProfileAllowedConfigurations allowedConfigurations;
    public JsonObject configuration;
    public JsonObject defaults;

    public DeviceProfileAdto() {}

    public DeviceProfileAdto(final DeviceProfile profile, final DeviceProfileConfiguration config, final boolean isFamilyDefault,
            final boolean includeDetail, final boolean showExternalAppSettings, final DeviceProfileAllowedActions relaventAllowedActions,
            final DeviceProfileAllowedConfigurations allowedConfigurations) {
        this.id = profile.getId();
        this.name = profile.getName();
        this.family = profile.getFamily();
        this.isFamilyDefault = isFamilyDefault;
        // A null actions object yields an empty string, so clients always receive a string.
        this.allowedActions = relaventAllowedActions == null ? "" : relaventAllowedActions.asString();
        this.showExternalAppSettings = showExternalAppSettings;
        this.allowedConfigurations = allowedConfigurations;

        // Both config and profile must be non-null here.
        this.configuration = config.toJsonObject();
        // Defaults come from the profile's family, not from the profile itself, so every profile
        // of one family carries the same defaults object.
        this.defaults = DeviceProfileDefaults.forFamily(profile.getFamily()).toJsonObject();
    }
}
