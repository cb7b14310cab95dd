/*
 * Holds a WifiProfile as plain public fields that Gson can write and read, and copies those values
 * back onto a profile. The constructor splits the profile's paired networks into two parallel
 * lists, networks and networkBehaviours, matched by index. updateProfile rejoins the two lists
 * through buildNetworkWithBehaviourList and then sets every other mapped field on the given
 * profile. The deprecated rtsp fields are neither filled by the constructor nor applied by
 * updateProfile, so they keep their declared defaults unless they are set from outside.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiProfile;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class WifiProfileMetadata {

    public String name;
    public UUID uuid;
    public int globalVersion;
    public List<WifiNetwork> networks;
    public List<WifiNetworkBehaviour> networkBehaviours;
    public Integer userNetworkPosition;
    /**
     * Gson reads and writes this field under the JSON name enableRtsp.
     */
    @SerializedName("enableRtsp")
    public boolean enableLiveStreaming;
    public boolean enableWifiDownload;
    public String settingOverrides;
    public WifiNetworkBehaviour userNetworkBehaviour;
    public boolean streamingServerEnabled;
    public boolean lteEnabled;

    @Deprecated
    public String rtspUserName = "";
    @Deprecated
    public String rtspPassword = "";
    @Deprecated
    public String rtspDiscoveryMode = "NONE";
    @Deprecated
    public String rtspAdvertiseToHost = "";
    @Deprecated
    public int rtspAdvertiseToPort = 0;

    /**
     * No-argument constructor for instances whose fields are filled afterwards, as when Gson reads
     * JSON.
     */
    protected WifiProfileMetadata() {
    }

    public WifiProfileMetadata(WifiProfile p) {
        this.name = p.getName();
        this.uuid = p.getUuid();
        this.globalVersion = p.getGlobalVersion();
        this.networks = p.getNetworks().stream().map(WifiNetworkWithBehaviour::getNetwork).collect(Collectors.toList());
        this.networkBehaviours = p.getNetworks().stream().map(WifiNetworkWithBehaviour::getBehaviour).collect(Collectors.toList());
        this.userNetworkPosition = p.getUserNetworkPosition();
        this.enableLiveStreaming = p.getEnableLiveStreaming();
        this.enableWifiDownload = p.getEnableWifiDownload();
        this.settingOverrides = p.getSettingOverrides();
        this.userNetworkBehaviour = p.getUserNetworkBehaviour();
        this.streamingServerEnabled = p.getStreamingServerEnabled();
        this.lteEnabled = p.isLteEnabled();
    }

    /**
     * Overwrites the profile's fields in place, including its UUID and global version, and
     * replaces its whole network list.
     */
    public void updateProfile(WifiProfile p) {
        p.setName(name);
        p.setUuid(uuid);
        p.setGlobalVersion(globalVersion);
        p.replaceNetworks(buildNetworkWithBehaviourList());
        p.setUserNetworkPosition(userNetworkPosition);
        p.setEnableLiveStreaming(enableLiveStreaming);
        p.setEnableWifiDownload(enableWifiDownload);
        p.setSettingOverrides(settingOverrides);
        p.setUserNetworkBehaviour(userNetworkBehaviour);
        p.setStreamingServerEnabled(streamingServerEnabled);
        p.setLteEnabled(lteEnabled);
    }

    private List<WifiNetworkWithBehaviour> buildNetworkWithBehaviourList() {
        var result = new ArrayList<WifiNetworkWithBehaviour>();
        if (networks != null) {
            for (var i = 0; i < networks.size(); i++) {
                var n = networks.get(i);
                // Networks and behaviours are paired by position. With three networks and one
                // behaviour, indexes 1 and 2 each get a new default WifiNetworkBehaviour. Extra
                // behaviours are dropped, and a null networks list yields an empty result.
                var b = networkBehaviours != null && i < networkBehaviours.size()
                        ? networkBehaviours.get(i)
                        : new WifiNetworkBehaviour();
                result.add(new WifiNetworkWithBehaviour(n, b));
            }
        }
        return result;
    }

}
