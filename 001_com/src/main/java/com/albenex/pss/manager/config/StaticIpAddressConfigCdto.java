/*
 * Holds an IPv4 static address setup: address, subnet mask, gateway and two DNS servers, read from
 * JSON by ConfigFactory.staticIpAddressCongicFromJson.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

import java.net.Inet4Address;

public class StaticIpAddressConfigCdto {
	
	/**
	 * Unlike the other fields it has no SerializedName, so its JSON key is its field name, ip,
	 * while the rest use short keys.
	 */
	public Inet4Address ip;
	@SerializedName(value = "m")
	public Inet4Address mask;
	@SerializedName(value = "g")
	public Inet4Address gateway;
	@SerializedName(value = "d1")
	public Inet4Address dnsServer1;
	@SerializedName(value = "d2")
	public Inet4Address dnsServer2;
    
    public StaticIpAddressConfigCdto (){
    	// default constructor
    }
    
    public StaticIpAddressConfigCdto (Inet4Address ip, Inet4Address mask, Inet4Address gateway, Inet4Address dnsServer1, Inet4Address dnsServer2){
        this.ip = ip;
        this.mask = mask;
        this.gateway = gateway;
        this.dnsServer1 = dnsServer1;
        this.dnsServer2 = dnsServer2;
    }
}
