/*
 * Request fields for a device bootstrap QR code: serial, SSID as text and bytes, Wi-Fi profile ID,
 * security type, identity and key text.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.json.WifiSecurity;

@SuppressWarnings("unused")
public class DeviceBootstrapQrCodeRequest {

    public String serial;
    public String ssid;
    public byte[] ssidBytes;
    public Long wifiProfileId;
    public WifiSecurity security;
    public String identity;
    public String keyText;
}
