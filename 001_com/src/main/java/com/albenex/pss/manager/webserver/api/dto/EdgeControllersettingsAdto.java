/*
 * Carries an edge controller's site id, serial and include options for Wi-Fi and network
 * configuration. It also holds the Wi-Fi credentials and the address, gateway, NTP and DNS values,
 * with no logic of its own.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ConfigIncludeOption;

public class EdgeControllersettingsAdto {
    public long siteId;
    public String serial;
    public ConfigIncludeOption wifiOption;
    public ConfigIncludeOption networkOption;
    public boolean includeConfig;
    
    public String wifiSsid;
    public String wifiPassword;
    public String address;
    public String gateway;
    public String ntp1;
    public String ntp2;
    public String dns1;
    public String dns2;
}
