package com.albenex.pss.manager.json;

import java.io.Serializable;
import java.net.Inet4Address;

/**
 * This class represents PSS IPv4 address configuration mode
 * 
 */
public class Ipv4Configuration implements Serializable
{
	private static final long serialVersionUID = -2856699455144323280L;
	/**
	 * Shared instance; defaultConfiguration hands out copies so callers don't change it.
	 */
	public static final Ipv4Configuration DEFAULT_CONFIGURATION = new Ipv4Configuration(Ipv4Mode.automatic);

	private Ipv4Mode mode;
	private Ipv4Settings staticSettings;
	private DhcpServerConfiguration dhcpServer;

	/**
	 * Return the default IPv4 configuration
	 * 
	 * @return default IPv4 configuration
	 */
	public static Ipv4Configuration defaultConfiguration()
	{
		return new Ipv4Configuration(DEFAULT_CONFIGURATION);
	}

	protected Ipv4Configuration()
	{
	}

	public Ipv4Configuration(Ipv4Configuration ipv4)
	{
		this.mode = ipv4.mode;
		// Copies the settings object and carries over the DHCP server configuration reference.
		// A null staticSettings in the source throws.
		this.staticSettings = new Ipv4Settings(ipv4.staticSettings);
		this.dhcpServer = ipv4.dhcpServer;
	}

	public Ipv4Configuration(Ipv4Mode mode, Ipv4Settings staticSettings, DhcpServerConfiguration dhcpServerConfiguration)
	{
		this.mode = mode;
		this.staticSettings = staticSettings;
		this.dhcpServer = dhcpServerConfiguration;
	}

	public Ipv4Configuration(Ipv4Mode mode)
	{
		// Static mode needs real settings, so this constructor refuses it when assertions are on.
		// Without assertions, static mode gets the all-zero settings.
		assert (mode != Ipv4Mode.static_);
		this.mode = mode;
		this.staticSettings = Ipv4Settings.defaultSettings();
	}

	@Override
	public String toString()
	{
		if (mode == Ipv4Mode.static_)
		{
			// Throws if static mode has no settings or no IP.
			return mode + ": " + staticSettings.getIp().getHostAddress(); //$NON-NLS-1$
		}
		else
		{
			return mode.toString();
		}
	}

	public Ipv4Mode getMode()
	{
		return mode;
	}

	public Ipv4Settings getStaticSettings()
	{
		return staticSettings;
	}

	public DhcpServerConfiguration getDhcpServer()
	{
		return dhcpServer;
	}

	public void setMode(Ipv4Mode mode)
	{
		this.mode = mode;
	}

	/**
	 * Returns the string that can be shown to user
	 * 
	 * @param cfg the configured IPv4 settings, may be null
	 * @param status the current IPv4 status, may be null
	 * @return the display string, or null if there is nothing to show
	 */
	public static String toString(Ipv4Configuration cfg, Ipv4Settings status)
	{
		if (status == null)
		{
			if (cfg == null)
			{
				return null;
			}
			return cfg.toString();
		}
		else
		{
			Inet4Address ipAddress = status.getIp();
			if (ipAddress != null && ipAddress.isAnyLocalAddress())
			{
				ipAddress = null;
			}
			if (cfg == null)
			{
				if (ipAddress == null)
				{
					return null;
				}
				return ipAddress.getHostAddress();
			}
			if (cfg.getMode() != Ipv4Mode.static_)
			{
				if (ipAddress != null)
				{
					return cfg.getMode() + ": " + ipAddress.getHostAddress(); //$NON-NLS-1$
				}
			}
			return cfg.toString();
		}
	}

}
