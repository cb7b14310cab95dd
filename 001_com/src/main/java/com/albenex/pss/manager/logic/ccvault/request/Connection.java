/*
 * Public fields for the active Wi-Fi link: network identifiers, frequency, link speed and signal
 * strength.
 */
package com.albenex.pss.manager.logic.ccvault.request;

public class Connection {
    public String ssid;
    public String bssid;
    public long frequency;
    public long linkSpeed;
    public long signalStrength;
}
