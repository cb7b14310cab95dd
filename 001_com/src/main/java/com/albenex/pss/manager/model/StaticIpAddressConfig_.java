/*
 * JPA static metamodel for the StaticIpAddressConfig embeddable. The persistence provider fills
 * the volatile attribute fields at startup, and criteria queries then refer to the five IPv4
 * address attributes through them with their types checked. The string constants give the same
 * attribute names to string-based APIs.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.net.Inet4Address;

@StaticMetamodel(StaticIpAddressConfig.class)
public abstract class StaticIpAddressConfig_
{
	public static volatile SingularAttribute<StaticIpAddressConfig, Inet4Address> ip;
	/**
	 * Metamodel handle for the embeddable type itself, not for one of its attributes.
	 */
	public static volatile EmbeddableType<StaticIpAddressConfig> class_;
	public static volatile SingularAttribute<StaticIpAddressConfig, Inet4Address> dnsServer2;
	public static volatile SingularAttribute<StaticIpAddressConfig, Inet4Address> gateway;
	public static volatile SingularAttribute<StaticIpAddressConfig, Inet4Address> dnsServer1;
	public static volatile SingularAttribute<StaticIpAddressConfig, Inet4Address> mask;

	/**
	 * These strings must equal the property names of the embeddable, or string-based queries fail
	 * to resolve them.
	 */
	public static final String IP = "ip";
	public static final String DNS_SERVER2 = "dnsServer2";
	public static final String GATEWAY = "gateway";
	public static final String DNS_SERVER1 = "dnsServer1";
	public static final String MASK = "mask";

}
