/*
 * Mirrors a static IPv4 configuration: address, netmask, gateway and two DNS servers, each held as
 * an Inet4Address.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.Inet4Address;

public class StaticIpAddressConfigAdto {
    @Schema(description = "IP address")
    public Inet4Address ip;
    @Schema(description = "Netmask")
    public Inet4Address mask;
    @Schema(description = "Network gateway")
    public Inet4Address gateway;
    @Schema(description = "Network DNS server 1")
    public Inet4Address dnsServer1;
    @Schema(description = "Network DNS server 2")
    public Inet4Address dnsServer2;
    
    public StaticIpAddressConfigAdto() {
    }

    /**
     * Copies each address straight from the model; a null config throws on the first getter call.
     */
    public StaticIpAddressConfigAdto(StaticIpAddressConfig config) {
        this.ip = config.getIp();
        this.mask = config.getMask();
        this.gateway = config.getGateway();
        this.dnsServer1 = config.getDnsServer1();
        this.dnsServer2 = config.getDnsServer2();
    }

    /**
     * Equality requires exactly the same class and all five addresses matching under
     * ObjectUtil.areEqual. The checks run in the order ip, mask, gateway, DNS server 1, DNS server
     * 2 and stop at the first difference.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StaticIpAddressConfigAdto other = (StaticIpAddressConfigAdto) obj;
        if (!ObjectUtil.areEqual(ip, other.ip)) {
            return false;
        }
        if (!ObjectUtil.areEqual(mask, other.mask)) {
            return false;
        }
        if (!ObjectUtil.areEqual(gateway, other.gateway)) {
            return false;
        }
        if (!ObjectUtil.areEqual(dnsServer1, other.dnsServer1)) {
            return false;
        }
        if (!ObjectUtil.areEqual(dnsServer2, other.dnsServer2)) {
            return false;
        }
        return true;
    }

}
