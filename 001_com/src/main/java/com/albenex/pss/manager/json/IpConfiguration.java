/*
 * Ties an IPv4 configuration to a connection and tags it with a DataEvent; it also builds the
 * default access-point IPv4 setup. Identity rests only on the connection: equals and hashCode look
 * at nothing else. Two instances for one connection with different events or settings are
 * therefore equal. The copy constructor shares the connection but duplicates the ipv4 object.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.util.DataEvent;
import com.albenex.pss.util.Log;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class represents PSS IP configuration
 * 
 */
public class IpConfiguration implements Serializable
{
	private static final Log LOG = Log.makeLog();
	private static final long serialVersionUID = 3735193716112263928L;
	static final String DEFAULT_AP_MODE_IP = "192.168.42.1";
	static final String DEFAULT_AP_MODE_MASK = "255.255.255.0";

	private ConnectionHandle connection;
	private DataEvent event;
	private Ipv4Configuration ipv4;

	protected IpConfiguration()
	{
	}

	/**
	 * Takes the event from the argument rather than from the source; ip.ipv4 must be non-null
	 * because it is copied.
	 */
	public IpConfiguration(IpConfiguration ip, DataEvent event)
	{
		this.connection = ip.connection;
		this.event = event;
		this.ipv4 = new Ipv4Configuration(ip.ipv4);
	}

	public IpConfiguration(ConnectionHandle connection, Ipv4Configuration ipv4)
	{
		this.connection = connection;
		this.event = DataEvent.add;
		this.ipv4 = ipv4;
	}

	public static Ipv4Configuration forAccessPointMode()
	{
		try
		{
			Ipv4Settings ipv4Settings = new Ipv4Settings();
			Inet4Address ip = (Inet4Address) InetAddress.getByName(DEFAULT_AP_MODE_IP);
			ipv4Settings.setIp(ip);
			Inet4Address mask = (Inet4Address) InetAddress.getByName(DEFAULT_AP_MODE_MASK);
			ipv4Settings.setMask(mask);
			return new Ipv4Configuration(Ipv4Mode.static_, ipv4Settings, DhcpServerConfiguration.forAccessPointMode());
		}
		catch (UnknownHostException uhe)
		{
			LOG.error(uhe, "error parsing access point mode configuration"); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public boolean equals(Object obj)
	{
		// connection must be non-null here and in hashCode, so an instance from the protected
		// constructor throws if compared.
		return obj == this || (obj instanceof IpConfiguration && ((IpConfiguration) obj).connection.equals(connection));
	}

	@Override
	public int hashCode()
	{
		return connection.hashCode();
	}

	@Override
	public String toString()
	{
		return event + " " + connection; //$NON-NLS-1$
	}

	public ConnectionHandle getConnection()
	{
		return connection;
	}

	public DataEvent getEvent()
	{
		return event;
	}

	public void setEvent(DataEvent event)
	{
		this.event = event;
	}

	public Ipv4Configuration getIpv4()
	{
		return ipv4;
	}
}
