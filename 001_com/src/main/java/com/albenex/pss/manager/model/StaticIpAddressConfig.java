/*
 * Holds a static IPv4 set-up as five addresses, each persisted through Inet4AddressUserType.
 * Callers build one with the no-argument constructor and fill it field by field through the public
 * setters. getHash turns a whole configuration into a short fingerprint by writing it out with the
 * simple Gson and hashing the JSON. Configurations with the same field values therefore hash
 * alike, in step with equals, which compares all five addresses.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.Inet4AddressUserType;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.net.Inet4Address;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.hibernate.annotations.Type;

/**
 * A fixed IPv4 set-up for a device or a user's Wi-Fi network, instead of DHCP. Each address is
 * stored as an integer.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class StaticIpAddressConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private Inet4Address ip;
	private Inet4Address mask;
	private Inet4Address gateway;
	private Inet4Address dnsServer1;
	private Inet4Address dnsServer2;

	/**
	 * Every address starts null, and both equals and getHash accept that.
	 */
	public StaticIpAddressConfig() {
	}

	/**
	 * Short fingerprint of a configuration, made as WifiNetworkWithStaticIp.getHash makes it: the
	 * first 10 hex characters of the MD5 of its JSON; "" for none.
	 */
	public static String getHash(StaticIpAddressConfig config) {
		// A null config gives the empty string instead of an exception.
		if (config == null)
			return "";
		// An MD5 hex digest is 32 characters, so substring(0, 10) is always in range. The result
		// depends on Gson's field order and on how it writes Inet4Address, so changing either
		// changes every hash computed afterwards.
		return DigestUtils.md5Hex(MetadataGsonBuilder.createSimpleGson().toJson(config)).substring(0, 10);
	}

	@Type(Inet4AddressUserType.class)
	public Inet4Address getIp() {
		return ip;
	}

	public void setIp(Inet4Address ip) {
		this.ip = ip;
	}

	@Type(Inet4AddressUserType.class)
	public Inet4Address getMask() {
		return mask;
	}

	public void setMask(Inet4Address mask) {
		this.mask = mask;
	}

	@Type(Inet4AddressUserType.class)
	public Inet4Address getGateway() {
		return gateway;
	}

	public void setGateway(Inet4Address gateway) {
		this.gateway = gateway;
	}

	@Type(Inet4AddressUserType.class)
	public Inet4Address getDnsServer1() {
		return dnsServer1;
	}

	public void setDnsServer1(Inet4Address dnsServer1) {
		this.dnsServer1 = dnsServer1;
	}

	@Type(Inet4AddressUserType.class)
	public Inet4Address getDnsServer2() {
		return dnsServer2;
	}

	public void setDnsServer2(Inet4Address dnsServer2) {
		this.dnsServer2 = dnsServer2;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StaticIpAddressConfig that = (StaticIpAddressConfig) o;
		// Unset (null) addresses match each other, but all five addresses must agree for two
		// configurations to be equal.
		return Objects.equals(ip, that.ip) && Objects.equals(mask, that.mask) && Objects.equals(gateway, that.gateway)
				&& Objects.equals(dnsServer1, that.dnsServer1) && Objects.equals(dnsServer2, that.dnsServer2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ip, mask, gateway, dnsServer1, dnsServer2);
	}
}
