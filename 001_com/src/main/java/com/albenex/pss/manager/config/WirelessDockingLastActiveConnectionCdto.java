/*
 * Records a wireless-docking usage scenario together with the SSID and network configuration of a
 * connection, each readable and replaceable through a getter and a setter. The constructor stores
 * the three references unchecked, so any of them may be null.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.json.ConnectedNetworkConfig;
import com.albenex.pss.manager.json.WifiSSID;

public class WirelessDockingLastActiveConnectionCdto {

    /**
     * Read and written through getUsageScenario and setUsageScenario, whose names are shorter than
     * the field's name.
     */
    private WirelessDockingUsageScenario wirelessDockingUsageScenario;

    private WifiSSID connectedSsid;
    private ConnectedNetworkConfig connectedNetworkCfg;

    /**
     * Neither argument is copied: later changes to the passed SSID or configuration objects show
     * through the getters.
     */
    public WirelessDockingLastActiveConnectionCdto(WirelessDockingUsageScenario wirelessDockingUsageScenario, WifiSSID connectedSsid, ConnectedNetworkConfig connectedNetworkCfg) {
        this.wirelessDockingUsageScenario = wirelessDockingUsageScenario;

        this.connectedSsid = connectedSsid;
        this.connectedNetworkCfg = connectedNetworkCfg;
    }

    public WifiSSID getConnectedSsid() {
        return connectedSsid;
    }

    public void setConnectedSsid(WifiSSID connectedSsid) {
        this.connectedSsid = connectedSsid;
    }

    public ConnectedNetworkConfig getConnectedNetworkCfg() {
        return connectedNetworkCfg;
    }

    public void setConnectedNetworkCfg(ConnectedNetworkConfig connectedNetworkCfg) {
        this.connectedNetworkCfg = connectedNetworkCfg;
    }

    public WirelessDockingUsageScenario getUsageScenario() {
        return wirelessDockingUsageScenario;
    }

    public void setUsageScenario(WirelessDockingUsageScenario wirelessDockingUsageScenario) {
        this.wirelessDockingUsageScenario = wirelessDockingUsageScenario;
    }
}
