/*
 * Companion app connection methods; the device profile tests only for WIFI and WIFI_ACCESS_POINT.
 */
package com.albenex.pss.manager.model.deviceprofile;

public enum CompanionAppConnectionMethod {
    WIFI, WIFI_DIRECT, WIFI_ACCESS_POINT, BLUETOOTH
}
