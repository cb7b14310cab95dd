/*
 * Gson-mapped holder of default settings for the VB_400 and V500 families, keyed by those names in
 * JSON. forFamily creates a section only for the requested family; fromString and toJsonObject
 * convert with the shared Gson instance.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class DeviceProfileDefaults {
    private static final Gson GSON = ConfigGsonBuilder.createSimpleGson();

    @SerializedName("VB_400") public PssxDeviceProfileDefaults vb400;
    @SerializedName("V500") public PssxDeviceProfileDefaults v500;

    /**
     * Any other family, such as V200, gets an object with both sections null.
     */
    public static DeviceProfileDefaults forFamily(DeviceProfileFamily type) {
        DeviceProfileDefaults deviceProfileDefaults = new DeviceProfileDefaults();
        if (type == DeviceProfileFamily.VB_400) {
            deviceProfileDefaults.vb400 = new PssxDeviceProfileDefaults();
        } else if (type == DeviceProfileFamily.V500) {
            deviceProfileDefaults.v500 = new PssxDeviceProfileDefaults();
        }
        return deviceProfileDefaults;
    }


    public static DeviceProfileDefaults fromString(String string) {
        return GSON.fromJson(string, DeviceProfileDefaults.class);
    }

    public JsonObject toJsonObject() {
        return (JsonObject) GSON.toJsonTree(this);
    }
}
