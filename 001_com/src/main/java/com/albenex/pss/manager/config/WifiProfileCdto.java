/*
 * Describes a named Wi-Fi profile, serialised by Gson with short keys: its listed networks, an
 * optional position for user networks, streaming, download and LTE flags, and setting overrides.
 * The query methods tell whether a network is a user-network placeholder and whether Wi-Fi alone,
 * or Wi-Fi and LTE together, are off. The two factories build profiles with no networks and no
 * user-network position.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WifiProfileCdto {
    @SerializedName("n")
    public String name;

    @SerializedName("u")
    public UUID uuid;

    @SerializedName("v")
    public int globalVersion;

    @SerializedName("nw")
    public List<WifiNetworkCdto> networks;

    @SerializedName("unp")
    public Integer userNetworkPosition;

    @SerializedName("el")
    public boolean enableLiveStreaming;

    @SerializedName("ew")
    public boolean enableWifiDownload;

    @SerializedName("se")
    public boolean streamingServerEnabled;

    @SerializedName("b")
    public WifiNetworkBehaviourCdto userNetworkBehaviour = new WifiNetworkBehaviourCdto();

    @SerializedName("o")
    public String settingOverrides;

    @SerializedName("t")
    public boolean isTransient;

    @SerializedName("l")
    public boolean lteEnabled;

    /**
     * A null networks list counts as having no placeholder.
     */
    public boolean hasUserNetworksPlaceholder() {
        if (networks != null) {
            return networks.stream().anyMatch(w -> w.isUserNetworksPlaceholder);
        }

        return false;
    }

    /**
     * Only true when LTE is also off on top of isWifiDisabled, so an LTE-enabled profile with no
     * networks still counts as active.
     */
    public boolean isDisabledProfile(List<WifiNetworkWithStaticIpCdto> userNetworks) {
        return !lteEnabled && isWifiDisabled(userNetworks);
    }

    /**
     * Wi-Fi is off when the profile lists no networks and user networks cannot fill in, because no
     * position is set or the supplied list is null or empty. For example, empty networks,
     * userNetworkPosition 0 and a list of one user network give false.
     */
    public boolean isWifiDisabled(List<WifiNetworkWithStaticIpCdto> userNetworks) {
        return (networks == null || networks.isEmpty()) && (userNetworkPosition == null || userNetworks == null || userNetworks.isEmpty());
    }

    /**
     * Copies only the LTE, download and live-streaming flags from wifiProfile. Name, uuid,
     * version, transient flag and user-network behaviour get empty or default values. A null
     * argument gives the same result as createDisabled.
     */
    public static WifiProfileCdto cloneWithWifiDisabled(WifiProfileCdto wifiProfile) {
        WifiProfileCdto profile = new WifiProfileCdto();
        profile.name = "";
        profile.networks = new ArrayList<>();
        profile.userNetworkPosition = null;
        profile.settingOverrides = "";
        profile.streamingServerEnabled = true;

        if (wifiProfile != null) {
            profile.lteEnabled = wifiProfile.lteEnabled;
            profile.enableWifiDownload = wifiProfile.enableWifiDownload;
            profile.enableLiveStreaming = wifiProfile.enableLiveStreaming;
        }

        return profile;
    }

    /**
     * Gives an empty name and overrides, no networks, a null position and streamingServerEnabled
     * true. Every other flag is false, so isDisabledProfile holds for any user-network list.
     */
    public static WifiProfileCdto createDisabled() {
        WifiProfileCdto profile = new WifiProfileCdto();
        profile.name = "";
        profile.networks = new ArrayList<>();
        profile.userNetworkPosition = null;
        profile.settingOverrides = "";
        profile.streamingServerEnabled = true;
        profile.lteEnabled = false;

        return profile;
    }
}
