/*
 * Groups a Wi-Fi network with its static IP settings, a behaviour object and a WifiMode. The empty
 * constructor leaves all four fields null, and the other stores them as given.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.json.WifiMode;

public class WifiNetworkWithBehaviourAndStaticIpCdto {
    public WifiNetworkCdto network;
    public StaticIpAddressConfigCdto ip;
    public WifiNetworkBehaviourCdto behaviour;
    public WifiMode mode;

    public WifiNetworkWithBehaviourAndStaticIpCdto() {
    }

    public WifiNetworkWithBehaviourAndStaticIpCdto(WifiNetworkCdto network, StaticIpAddressConfigCdto ip,
                                                   WifiNetworkBehaviourCdto behaviour, WifiMode mode) {
        this.network = network;
        this.ip = ip;
        this.behaviour = behaviour;
        this.mode = mode;
    }
}
