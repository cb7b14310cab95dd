/*
 * Holds an IPv4 address, mask, gateway and two DNS servers as nullable Inet4Address fields, each
 * with a getter and setter. DEFAULT_SETTINGS is a shared instance with every field set to 0.0.0.0.
 * defaultSettings hands out copies of it, so a setter called on a returned object does not change
 * the shared one.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ipv4Settings implements Serializable
{
	private static final long serialVersionUID = -5875056685185490314L;
	public static final Ipv4Settings DEFAULT_SETTINGS;
	static
	{
		try
		{
			// getByName parses a literal dotted address without a DNS lookup; if it still throws,
			// wrapping it in Error makes class initialisation fail.
			Inet4Address addr = (Inet4Address) InetAddress.getByName("0.0.0.0"); //$NON-NLS-1$
			DEFAULT_SETTINGS = new Ipv4Settings();
			DEFAULT_SETTINGS.setIp(addr);
			DEFAULT_SETTINGS.setMask(addr);
			DEFAULT_SETTINGS.setGateway(addr);
			DEFAULT_SETTINGS.setDnsServer1(addr);
			DEFAULT_SETTINGS.setDnsServer2(addr);
		}
		catch (UnknownHostException uhe)
		{
			throw new Error(uhe);
		}
	}

	private Inet4Address ip;
	private Inet4Address mask;
	private Inet4Address gateway;
	private Inet4Address dnsServer1;
	private Inet4Address dnsServer2;

	/**
	 * Return the default IPv4 settings
	 * 
	 * @return default IPv4 settings
	 */
	public static Ipv4Settings defaultSettings()
	{
		return new Ipv4Settings(DEFAULT_SETTINGS);
	}

	protected Ipv4Settings()
	{
	}

	/**
	 * Copies field by field; a null source throws, and the address objects themselves are shared,
	 * not duplicated.
	 */
	public Ipv4Settings(Ipv4Settings ipv4)
	{
		this.ip = ipv4.ip;
		this.mask = ipv4.mask;
		this.gateway = ipv4.gateway;
		this.dnsServer1 = ipv4.dnsServer1;
		this.dnsServer2 = ipv4.dnsServer2;
	}

	public Inet4Address getIp()
	{
		return ip;
	}

	public Inet4Address getMask()
	{
		return mask;
	}

	public Inet4Address getGateway()
	{
		return gateway;
	}

	public Inet4Address getDnsServer1()
	{
		return dnsServer1;
	}

	public Inet4Address getDnsServer2()
	{
		return dnsServer2;
	}

	public void setIp(Inet4Address ip)
	{
		this.ip = ip;
	}

	public void setMask(Inet4Address mask)
	{
		this.mask = mask;
	}

	public void setGateway(Inet4Address gateway)
	{
		this.gateway = gateway;
	}

	public void setDnsServer1(Inet4Address dnsServer1)
	{
		this.dnsServer1 = dnsServer1;
	}

	public void setDnsServer2(Inet4Address dnsServer2)
	{
		this.dnsServer2 = dnsServer2;
	}
}
