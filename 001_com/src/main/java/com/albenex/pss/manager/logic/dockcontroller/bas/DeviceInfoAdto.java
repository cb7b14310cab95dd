/*
 * Describes one object that Gson reads and writes as JSON. It holds global profile settings, lists
 * of device profiles, Wi-Fi profiles, per-device static addresses, user affinities and APNs, plus
 * feature flags, limits and identifiers. Every field has a short @SerializedName key, so renaming
 * a Java field leaves the JSON unchanged, while changing a key breaks readers that expect the old
 * one.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ApnAdto;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceInfoAdto {

    @SerializedName("gp")
    public GlobalProfileSettingsAdto globalProfileSettings;

    /**
     * The four lists initialised here start empty, so Gson writes [] for them when nothing is
     * added; shareableKeys and apns have no initialiser, so a default Gson instance leaves them
     * out while they are null.
     */
    @SerializedName("dp")
    public List<DeviceProfileCdto> deviceProfiles = new ArrayList<>();

    @SerializedName("wp")
    public List<WifiProfileCdto> wifiProfiles = new ArrayList<>();

    @SerializedName("d")
    public List<DeviceWithStaticIpAddressConfigCdto> devices = new ArrayList<>();

    @SerializedName("da")
    public List<DeviceWithAffintyCdto> devicesWithAffinity = new ArrayList<>();

    /**
     * Gson writes this UUID in its standard string form.
     */
    @SerializedName("dw")
    public UUID defaultWifiProfileId;

    @SerializedName("tt")
    public String timecodeTrackConfig;

    @SerializedName("bl")
    public String localBaseStationUuid;

    /**
     * Boolean and int fields are primitives, so Gson always writes them, as false or 0 when they
     * are not set.
     */
    @SerializedName("sa")
    public boolean useSsidApostropheSubstitution;

    @SerializedName("ca")
    public boolean hasCompanionAppFeature;

    @SerializedName("v")
    public String applicationVersionLabel;

    @SerializedName("fo")
    public boolean companionAppShowIframesOnly;

    @SerializedName("df")
    public String defaultShareableKeyFingerprint;

    @SerializedName("hb")
    public boolean useHardBurnin;

    @SerializedName("nc")
    public DevAgentNetworkConfigCdto devagentNetworkConfig;

    @SerializedName("eb")
    public String estateBleKey;

    @SerializedName("af")
    public boolean touchAssignFullChargeRequired;

    /**
     * A whole number of minutes; its 0 default is written as 0, not omitted.
     */
    @SerializedName("am")
    public int touchAssignMinChargeTimeMins;

    /**
     * Unlike the lists above, this one starts null.
     */
    @SerializedName("sk")
    public List<String> shareableKeys;

    @SerializedName("ft")
    public boolean shiftLongFieldTrips;

    @SerializedName("ms")
    public int maxShiftTimeMinutes;

    @SerializedName("ap")
    public List<ApnAdto> apns;

    @SerializedName("gk")
    public String parV2GroupId;

    @SerializedName("ag")
    public boolean twoWayAudioAutoGainControl;

    @SerializedName("rr")
    public boolean hasRoutineRecordingFeature;

}
