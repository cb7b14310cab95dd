package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * ADTO for transferring security enable settings and other sensitive data.
 */
public class SecurityOptionsAdto {

    @Hidden
    public Boolean enableSSH;

    @Hidden
    public Boolean allowDeviceForwarding;

    @Schema(description = "PEM encoded VMA CA certificate")
    public String pemEncodedVmaCa;

}
