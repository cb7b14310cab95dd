package com.albenex.pss.discovery.util;

/**
 * The static IPv4 settings of the dock's network interface, as the server sends them in the
 * configuration; the fields are read by Gson under these names.
 */
public class StaticNetworkOptions {

    /**
     * Gson fills these by name. A setting missing from the configuration stays null, and nothing
     * else sets them.
     */
    private String ip;
    private String netmask;
    private String gateway;
    private String primaryDns;
    private String secondaryDns;

    public String getIp() {
        return ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }
}
