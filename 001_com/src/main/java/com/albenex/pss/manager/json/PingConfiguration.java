/*
 * Describes how one connection is pinged: mode, interval and timeout in seconds, and an optional
 * fixed IP, tagged with a DataEvent. As in IpConfiguration, equals and hashCode use only the
 * connection. A new instance for a connection starts as an add event in automatic mode, with a 5 s
 * interval and a 30 s timeout. The copy constructor copies every field except the event, which
 * comes from its argument.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.util.DataEvent;

import java.io.Serializable;
import java.net.Inet4Address;

/**
 * This class represents PSS ping configuration for the specific connection
 * 
 */
public class PingConfiguration implements Serializable
{
	private static final long serialVersionUID = 2494931201832330356L;

	public static final int DEFAULT_INTERVAL_S = 5;
	public static final int DEFAULT_TIMEOUT_S = 30;

	private ConnectionHandle connection;
	private DataEvent event;
	private PingMode mode;
	private int intervalS;
	private int timeoutS;
	private Inet4Address ip;

	protected PingConfiguration()
	{
	}

	public PingConfiguration(PingConfiguration ping, DataEvent event)
	{
		this.connection = ping.connection;
		this.event = event;
		this.mode = ping.mode;
		this.intervalS = ping.intervalS;
		this.timeoutS = ping.timeoutS;
		this.ip = ping.ip;
	}

	public PingConfiguration(ConnectionHandle connection)
	{
		this.connection = connection;
		this.event = DataEvent.add;
		this.mode = PingMode.automatic;
		this.intervalS = DEFAULT_INTERVAL_S;
		this.timeoutS = DEFAULT_TIMEOUT_S;
	}

	@Override
	public boolean equals(Object obj)
	{
		// connection must be non-null here and in hashCode; an instance from the protected
		// constructor would throw if compared.
		return obj == this || (obj instanceof PingConfiguration && ((PingConfiguration) obj).connection.equals(connection));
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
	
	public String getDisplayString()
	{
		if (mode == PingMode.fixed_ip)
		{
			return mode + ": " + ip.getHostAddress(); //$NON-NLS-1$
		}
		else
		{
			return mode.toString();
		}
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

	public PingMode getMode()
	{
		return mode;
	}

	public int getIntervalS()
	{
		return intervalS;
	}

	public int getTimeoutS()
	{
		return timeoutS;
	}

	public Inet4Address getIp()
	{
		return ip;
	}

	public void setMode(PingMode mode)
	{
		this.mode = mode;
	}

	public void setIntervalS(int intervalS)
	{
		this.intervalS = intervalS;
	}

	public void setTimeoutS(int timeoutS)
	{
		this.timeoutS = timeoutS;
	}

	public void setIp(Inet4Address ip)
	{
		this.ip = ip;
	}

}
