/*
 * Holds a companion-app Wi-Fi setup: enabled flag, connection method, SSID bytes and passphrase.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;

public class CompanionAppWifiConfigHolder {
    public boolean enabled;
    public CompanionAppConnectionMethod method;
    public byte[] ssid;
    public String passphrase;

    /**
     * False for a null holder, a disabled one, or any method other than WIFI_ACCESS_POINT.
     */
    public static boolean isAccessPointModeEnabled(CompanionAppWifiConfigHolder config) {
        return config != null
                && config.enabled
                && config.method == CompanionAppConnectionMethod.WIFI_ACCESS_POINT;
    }
}
