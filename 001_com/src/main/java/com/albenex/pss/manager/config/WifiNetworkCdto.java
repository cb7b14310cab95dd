/*
 * Holds one Wi-Fi network's settings as a Gson-serialised record with short JSON keys, and works
 * out its SSID as bytes. getSsidBytes returns the stored byte form when it fits the text SSID, and
 * otherwise UTF-8 encodes the text. tryCloneWithSubstitutedApostrophe uses that byte form to build
 * a copy whose SSID comes from NetworkHelper's apostrophe substitution.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.util.NetworkHelper;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class WifiNetworkCdto implements Serializable {
    private static final long serialVersionUID = 3976357932527059720L;

    @SerializedName("s")
    public String ssid;

    @SerializedName("sb")
    public byte[] ssidBytes;

    @SerializedName("sec")
    public WifiSecurity security = WifiSecurity.wpa2_psk;

    @SerializedName("id")
    public String identity;

    @SerializedName("k")
    public String keyText;

    @SerializedName("st")
    public SignalThresholdCdto signalThreshold;

    @SerializedName("un")
    public boolean isUserNetworksPlaceholder;

    @SerializedName("h")
    public boolean isHidden;

    @SerializedName("i2")
    public boolean ignore24xxMhz;

    @SerializedName("i5")
    public boolean ignore5xxxMhz;

    @SerializedName("b")
    public WifiNetworkBehaviourCdto behaviour = new WifiNetworkBehaviourCdto();

    @SerializedName("ai")
    public String authIdentity = "";

    @SerializedName("kty")
    public WifiKeyType keyType = WifiKeyType.none;

    /**
     * Returns ssidBytes when they are set and either StringUtil.isEmpty holds for ssid or the
     * bytes decode as UTF-8 to exactly ssid. Otherwise it returns ssid encoded as UTF-8, or null
     * when ssid is null. For example, ssid "Home" with bytes that decode to "Home2" falls through
     * and returns the UTF-8 bytes of "Home".
     */
    public byte[] getSsidBytes() {
        if (ssidBytes != null &&
            (StringUtil.isEmpty(ssid) || StringUtil.areEqual(new String(ssidBytes, StandardCharsets.UTF_8), ssid))) {
            return ssidBytes;
        }

        if (ssid == null) {
            return null;
        }

        return ssid.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the substitution yields null. Otherwise it returns a new instance with
     * every setting of network except the SSID, which is set in both byte and text form from the
     * substituted bytes, so getSsidBytes on the clone returns exactly those bytes.
     */
    public static WifiNetworkCdto tryCloneWithSubstitutedApostrophe(WifiNetworkCdto network) {
        byte[] newSsid = NetworkHelper.trySubstituteSsidApostrophe(network.getSsidBytes());
        if (newSsid == null) {
            return null;
        }

        WifiNetworkCdto clone = new WifiNetworkCdto();
        clone.security = network.security;
        clone.identity = network.identity;
        clone.keyText = network.keyText;
        clone.signalThreshold = network.signalThreshold;
        clone.isUserNetworksPlaceholder = network.isUserNetworksPlaceholder;
        clone.isHidden = network.isHidden;
        clone.ignore24xxMhz = network.ignore24xxMhz;
        clone.ignore5xxxMhz = network.ignore5xxxMhz;
        // The clone gets its own behaviour object built from the six flags, so flag changes on it
        // do not reach the original; signalThreshold, by contrast, is the same reference.
        // network.behaviour must not be null here.
        clone.behaviour = new WifiNetworkBehaviourCdto(network.behaviour.streamingEnabled, network.behaviour.uploadEnabled,
                network.behaviour.dockingAllowed, network.behaviour.pss4StreamingEnabled,
                network.behaviour.pss4UploadEnabled, network.behaviour.pss4DockingAllowed);
        clone.keyType = network.keyType;
        clone.authIdentity = network.authIdentity;

        clone.ssidBytes = newSsid;
        clone.ssid = new String(newSsid, StandardCharsets.UTF_8);

        return clone;
    }
}
