/*
 * Groups one device's configuration into a single data holder with no logic of its own. Wifi,
 * discovery, agent, rtsp, wss, power, vtun, bandwidth and gsm each hold one settings object. Ip,
 * ping and behaviour hold lists. Nothing here assigns the fields, so any of them may be null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.BehaviourConfiguration;
import com.albenex.pss.manager.json.DevagentConfiguration;
import com.albenex.pss.manager.json.DiscoveryConfiguration;
import com.albenex.pss.manager.json.IpConfiguration;
import com.albenex.pss.manager.json.PingConfiguration;
import com.albenex.pss.manager.json.RtspConfiguration;
import com.albenex.pss.manager.json.VtunConfiguration;
import com.albenex.pss.manager.json.WifiConfiguration;
import com.albenex.pss.manager.json.WirelessPowerConfiguration;
import com.albenex.pss.manager.metadata.ObjectWithGsonOverrides;

import java.util.List;

public class WirelessConfigurationAdto extends ObjectWithGsonOverrides {
    
    public WifiConfiguration wifi;
    public List<IpConfiguration> ip;
    public List<PingConfiguration> ping;
    public DiscoveryConfiguration discovery;
    public DevagentConfiguration agent;
    public RtspConfiguration rtsp;
    /**
     * A WssConfiguration can carry a per-network list as well as the shared flags; see its
     * disabled and disabledPerNetwork factories.
     */
    public WssConfiguration wss;
    public WirelessPowerConfiguration power;
    public VtunConfiguration vtun;
    public WirelessBandwithConfiguration bandwidth;
    public List<BehaviourConfiguration> behaviour;
    public GsmConfiguration gsm;
}
