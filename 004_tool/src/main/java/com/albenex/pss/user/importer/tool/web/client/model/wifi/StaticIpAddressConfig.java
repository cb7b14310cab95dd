package com.albenex.pss.user.importer.tool.web.client.model.wifi;

import lombok.Data;

/**
 * Static IPv4 configuration of a Wi-Fi network (server's StaticIpAddressConfigAdto), addresses in dotted form.
 */
@Data
public class StaticIpAddressConfig {
    private String ip;
    private String mask;
    private String gateway;
    private String dnsServer1;
    private String dnsServer2;
}
