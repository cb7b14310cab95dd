/*
 * Plain serialisable holder that groups a Wi-Fi network, its static IP settings, its behaviour
 * switches and its Wi-Fi mode. It has public mutable fields and no JPA mapping.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiMode;

import java.io.Serializable;

public class WifiNetworkWithBehaviourAndStaticIp implements Serializable
{
    private static final long serialVersionUID = 2073920634827745741L;
    public WifiNetwork               network;
    public StaticIpAddressConfig     ip;
    public WifiNetworkBehaviour      behaviour;
    public WifiMode                  mode;

    /**
     * Stores each argument as given, null included, and the order of the parameters differs from
     * the order of the fields.
     */
    public WifiNetworkWithBehaviourAndStaticIp(WifiNetwork network, StaticIpAddressConfig ip,
                                               WifiNetworkBehaviour behaviour, WifiMode mode)
    {
        this.network   = network;
        this.behaviour = behaviour;
        this.ip        = ip;
        this.mode      = mode;
    }
}
