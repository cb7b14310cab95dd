package com.albenex.pss.manager.json;

public class DhcpServerConfiguration
{
	public static String DEFAULT_DHCP_RANGE_START = "192.168.42.10"; //$NON-NLS-1$
	public static String DEFAULT_DHCP_RANGE_END = "192.168.42.19"; //$NON-NLS-1$
	/**
	 * whether the dhcp server is enabled
	 */
	public boolean en;
	/**
	 * dhcp range start ip
	 */
	public String start;
	/**
	 * dhcp range end ip
	 */
	public String end;

	/**
	 * subnet mask
	 */
	public String subnet;
	
	/**
	 * subnet router address sent to the client
	 */
	public String router;
	
	/**
	 * dns 1
	 */
	public String dns1;
	
	/**
	 * dns 2
	 */
	public String dns2;
	
	
	/**
	 * Builds the server settings for access-point mode: enabled, handing out the default range,
	 * with the access-point address as both router and first DNS server. dns2 stays null.
	 */
	public static DhcpServerConfiguration forAccessPointMode()
	{
		DhcpServerConfiguration dhcpServerConfig = new DhcpServerConfiguration();
		dhcpServerConfig.en = true;
		dhcpServerConfig.start = DEFAULT_DHCP_RANGE_START;
		dhcpServerConfig.end = DEFAULT_DHCP_RANGE_END;
		dhcpServerConfig.subnet = IpConfiguration.DEFAULT_AP_MODE_MASK;
		dhcpServerConfig.router = IpConfiguration.DEFAULT_AP_MODE_IP;
		dhcpServerConfig.dns1 = IpConfiguration.DEFAULT_AP_MODE_IP;
		return dhcpServerConfig;
	}
}
