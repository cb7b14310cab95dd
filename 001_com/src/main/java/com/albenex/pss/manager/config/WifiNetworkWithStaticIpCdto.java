/*
 * Pairs a Wi-Fi network with its static IP settings under the JSON keys "w" and "si". The empty
 * constructor leaves both null, and the other stores the two references as given.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

public class WifiNetworkWithStaticIpCdto {
    @SerializedName("w")
    public WifiNetworkCdto wifiNetwork;
    @SerializedName("si")
    public StaticIpAddressConfigCdto staticIpAddressConfig;

    public WifiNetworkWithStaticIpCdto() {
    }

    public WifiNetworkWithStaticIpCdto(WifiNetworkCdto wifiNetwork, StaticIpAddressConfigCdto staticIpAddressConfig) {
        this.wifiNetwork = wifiNetwork;
        this.staticIpAddressConfig = staticIpAddressConfig;
    }
}
