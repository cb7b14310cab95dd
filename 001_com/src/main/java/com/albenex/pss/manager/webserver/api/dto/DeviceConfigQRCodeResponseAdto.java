/*
 * Holds a device configuration QR code string and an error code.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceConfigQRCodeResponseAdto {
    public String qrcode;
    public String errorCode;
}
