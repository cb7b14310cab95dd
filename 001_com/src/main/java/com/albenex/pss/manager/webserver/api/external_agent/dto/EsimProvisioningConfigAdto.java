/*
 * Carries eSIM provisioning settings; each new instance starts with qrcode_scan, the only
 * activation method, and a timeout of 600.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class EsimProvisioningConfigAdto {

    public enum EsimProvisioningActivationMethod {
        qrcode_scan
    }

    public EsimProvisioningActivationMethod activationMethod;
    public int timeout;

    public EsimProvisioningConfigAdto() {
        activationMethod = EsimProvisioningActivationMethod.qrcode_scan;
        timeout = 600;
    }
}
