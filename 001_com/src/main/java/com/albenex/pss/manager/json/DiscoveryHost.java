/*
 * Identifies a host to probe by hostname and port, with value equality, ordering by hostname then
 * port, and a host:port text form that wraps any hostname containing a colon in brackets.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class DiscoveryHost implements Comparable<DiscoveryHost>, Serializable
{
	private static final long serialVersionUID = 6484708005846610162L;

	private String hostname;
	private int port;

	protected DiscoveryHost()
	{
	}

	public DiscoveryHost(String hostname, int port)
	{
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname()
	{
		return hostname;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof DiscoveryHost))
		{
			return false;
		}
		final DiscoveryHost h = (DiscoveryHost) obj;
		// Equality needs both hostname and port to match, consistent with hashCode and compareTo;
		// a null hostname throws NullPointerException here and in those methods.
		return hostname.equals(h.hostname) && port == h.port;
	}

	@Override
	public int hashCode()
	{
		return hostname.hashCode() ^ port;
	}

	@Override
	public int compareTo(DiscoveryHost h)
	{
		// Example: ("a", 443) sorts before ("b", 80) on hostname alone, while ("a", 80) against
		// ("a", 443) ties on hostname and falls back to the port, giving a negative result.
		int ret = hostname.compareTo(h.hostname);
		if (ret == 0)
		{
			ret = Integer.compare(port, h.port);
		}
		return ret;
	}

	@Override
	public String toString()
	{
		// IPv6 literals are bracketed so the port separator stays unambiguous
		if (hostname.indexOf(':') == -1)
		{
			return hostname + ':' + port;
		}
		else
		{
			return '[' + hostname + "]:" + port;
		}
	}

}
