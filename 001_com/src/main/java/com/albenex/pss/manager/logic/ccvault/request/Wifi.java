/*
 * Wi-Fi state: the active connection plus a list of visible network names.
 */
package com.albenex.pss.manager.logic.ccvault.request;

import java.util.ArrayList;
import java.util.List;

public class Wifi {

    public Connection activeConnection;
    public List<String> availableSSIDs;

    /**
     * Creates the list on first use, so it stays null until an SSID is added; duplicates are kept.
     */
    public void addSSID(String ssid) {
        if (availableSSIDs == null) {
            availableSSIDs = new ArrayList<>();
        }
        availableSSIDs.add(ssid);
    }
}
