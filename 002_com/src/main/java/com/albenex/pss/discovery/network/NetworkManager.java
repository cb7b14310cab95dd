/*
 * Static entry points for network setup, so callers never use the firewall and traffic control
 * helpers directly.
 */
package com.albenex.pss.discovery.network;

public class NetworkManager {

    public static void configureFirewall() {
        IpTables.insertRules();
    }

    public static void limitBandwidth(long kbits) {
        // A bandwidth limit is applied only after the firewall rules have loaded successfully.
        if (IpTables.insertRules())
            TrafficControl.limit(kbits);
    }

    public static void reset() {
        TrafficControl.reset();
    }
}
