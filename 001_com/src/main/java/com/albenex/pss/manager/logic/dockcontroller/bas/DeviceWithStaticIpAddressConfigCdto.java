/*
 * Pairs a device's short id with its static IP address configuration, written by Gson under the
 * keys s and a.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.google.gson.annotations.SerializedName;

public class DeviceWithStaticIpAddressConfigCdto {
    @SerializedName("s")
    public String shortId;

    @SerializedName("a")
    public StaticIpAddressConfigCdto addressConfig;

    /**
     * Leaves both fields null; Gson can use this no-argument constructor when it reads JSON.
     */
    public DeviceWithStaticIpAddressConfigCdto() {

    }

    public DeviceWithStaticIpAddressConfigCdto(String shortId, StaticIpAddressConfigCdto addressConfig) {
        this.shortId = shortId;
        this.addressConfig = addressConfig;
    }
}
