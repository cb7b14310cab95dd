/*
 * Builds the API view of a vehicle network profile: radio settings, LAN settings, two IP camera
 * settings and the profile's Wi-Fi networks, each converted to VehicleWifiNetworkAdto. Passwords
 * are copied only when includePassword is true. Otherwise a non-empty password is replaced by the
 * marker "-(noChange)-" and an empty one is left null, so a client can tell that a password is set
 * without seeing it. The protected no-argument constructor leaves all fields at their defaults.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleWifiNetwork;
import com.albenex.pss.manager.webserver.api.VehicleNetworkProfileAllowedActions;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class VehicleNetworkProfileAdto
{

	public static String IMPORT_PURPOSE_TYPE = "vehicleNetworkProfile";

	public Long id;
	public String name;
	public boolean isDefault;
	public VNWirelessRadioType wirelessRadioType;
	public String wirelessRadioIPAddress;
	public String wirelessRadioUsername;
	public String wirelessRadioPassword;
	public boolean lanDhcpEnabled;
	public String lanIPAddress;
	public String lanGateway;
	public String lanNetworkMask;
	public String allowedActions;
	public Long copyFromId;
	public boolean ipCamera1Enabled;
	public String ipCamera1Address;
	public String ipCamera1UserName;
	public String ipCamera1Password;
	public Integer ipCamera1StreamPort;
	public String ipCamera1StreamUri;
	public boolean ipCamera2Enabled;
	public String ipCamera2Address;
	public String ipCamera2UserName;
	public String ipCamera2Password;
	public Integer ipCamera2StreamPort;
	public String ipCamera2StreamUri;
	public List<VehicleWifiNetworkAdto> networks;
	public String _import_purpose;


	public enum VNWirelessRadioType
	{WIRED, UBIQUITI, GENERIC, MIKROTIK}

	protected VehicleNetworkProfileAdto()
	{
	}

	/**
	 * The profile and allowedActions are dereferenced directly, so neither may be null; copyFromId
	 * and _import_purpose are not set here.
	 */
	public VehicleNetworkProfileAdto(VehicleNetworkProfile profile, VehicleNetworkProfile defaultProfile, VehicleNetworkProfileAllowedActions allowedActions, boolean includePassword)
	{
		this.id = profile.getId();
		this.name = profile.getName();
		this.isDefault = ObjectUtil.areEqual(profile, defaultProfile);
		this.wirelessRadioType = profile.getWirelessRadioType();
		this.wirelessRadioIPAddress = profile.getWirelessRadioIPAddress();
		this.wirelessRadioUsername = profile.getWirelessRadioUsername();
		this.lanDhcpEnabled = profile.isLanDhcpEnabled();
		this.lanIPAddress = profile.getLanIPAddress();
		this.lanGateway = profile.getLanGateway();
		this.lanNetworkMask = profile.getLanNetworkMask();
		this.allowedActions = allowedActions.asString();
		// The same rule as passwordForOutput, written inline: with includePassword false, an empty
		// radio password leaves the field null and a non-empty one becomes the marker.
		if (includePassword)
		{
			this.wirelessRadioPassword = profile.getWirelessRadioPassword();
		}
		else
		{
			if (!StringUtil.isEmpty(profile.getWirelessRadioPassword()))
			{
				this.wirelessRadioPassword = "-(noChange)-";
			}
		}
		this.ipCamera1Enabled = profile.isIpCamera1Enabled();
		this.ipCamera1Address = profile.getIpCamera1IpAddress();
		this.ipCamera1UserName = profile.getIpCamera1Username();
		// Both camera passwords go through passwordForOutput, so they follow the same
		// include-or-mask decision as the radio password.
		this.ipCamera1Password = passwordForOutput(profile.getIpCamera1Password(), includePassword);
		this.ipCamera1StreamPort = profile.getIpCamera1StreamPort();
		this.ipCamera1StreamUri = profile.getIpCamera1StreamUri();
		this.ipCamera2Enabled = profile.isIpCamera2Enabled();
		this.ipCamera2Address = profile.getIpCamera2IpAddress();
		this.ipCamera2UserName = profile.getIpCamera2Username();
		this.ipCamera2Password = passwordForOutput(profile.getIpCamera2Password(), includePassword);
		this.ipCamera2StreamPort = profile.getIpCamera2StreamPort();
		this.ipCamera2StreamUri = profile.getIpCamera2StreamUri();

		// A new list is always created, so networks is never null but is empty when the profile
		// has no networks; each entry gets the same includePassword decision.
		networks = new ArrayList<>();
		for (VehicleWifiNetwork network : profile.getNetworks())
		{
			this.networks.add(new VehicleWifiNetworkAdto(network, includePassword));
		}
	}

	/**
	 * Returns the password unchanged when includePassword is true; otherwise null for an empty
	 * password and the marker for any other, so "secret" with false gives "-(noChange)-".
	 */
	private static String passwordForOutput(String password, boolean includePassword)
	{
		if (includePassword)
		{
			return password;
		}
		return StringUtil.isEmpty(password) ? null : "-(noChange)-";
	}
}
