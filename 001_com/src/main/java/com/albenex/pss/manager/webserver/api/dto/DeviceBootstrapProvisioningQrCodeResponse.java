/*
 * Holds a QR code string and an error code, together with the mobile app authentication mode and
 * app type.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;

public class DeviceBootstrapProvisioningQrCodeResponse {
    public String qrcode;
    public String errorCode;
    public MobileAppAuthMode authMode;
    public MobileAppType mobileAppType;
}
