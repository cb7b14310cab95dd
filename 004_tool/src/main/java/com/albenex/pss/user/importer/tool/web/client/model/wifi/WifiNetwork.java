package com.albenex.pss.user.importer.tool.web.client.model.wifi;

import com.albenex.pss.user.importer.tool.web.client.model.enums.WifiSecurity;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * A Wi-Fi network of a user or group (server's UserWifiNetworkAdto). Two networks are equal when every setting is
 * equal; a missing signal threshold counts as a disabled one, as the server always returns one.
 */
@Getter
@Setter
public class WifiNetwork {

    private String ssid;
    private String keyText;
    @SerializedName("isHidden")
    private boolean hidden;
    private WifiSecurity security;
    private String identity;
    private SignalThreshold signalThreshold;
    private boolean ignore24xxMhz;
    private boolean ignore5xxxMhz;
    private StaticIpAddressConfig staticIpConfig;
    private boolean mobileAppNetwork;

    private SignalThreshold thresholdOrDisabled() {
        return signalThreshold == null ? new SignalThreshold() : signalThreshold;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WifiNetwork)) {
            return false;
        }
        WifiNetwork other = (WifiNetwork) obj;
        return hidden == other.hidden && ignore24xxMhz == other.ignore24xxMhz && ignore5xxxMhz == other.ignore5xxxMhz
                && mobileAppNetwork == other.mobileAppNetwork && Objects.equals(ssid, other.ssid)
                && Objects.equals(keyText, other.keyText) && security == other.security
                && Objects.equals(identity, other.identity)
                && Objects.equals(thresholdOrDisabled(), other.thresholdOrDisabled())
                && Objects.equals(staticIpConfig, other.staticIpConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, keyText, hidden, security, identity, thresholdOrDisabled(), ignore24xxMhz,
                ignore5xxxMhz, staticIpConfig, mobileAppNetwork);
    }

    @Override
    public String toString() {
        // Only ssid and security are printed, so key text never shows in logs.
        return "WifiNetwork{ ssid=" + ssid + ", sec=" + security + " }";
    }
}
