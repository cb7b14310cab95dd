/*
 * Extends the Wi-Fi network API object with an optional static IP configuration and, for
 * permission reports, the users or groups that grant the network. Plain networks convert through
 * one constructor. Report entries go through another constructor that reuses the first with
 * passwords excluded.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.WifiNetworkReportEntry;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class UserWifiNetworkAdto extends WifiNetworkAdto {
	
	@Schema(description="Static IP configuration")
	public StaticIpAddressConfigAdto staticIpConfig;
	
	@ArraySchema(schema=@Schema(implementation=UserNameAdto.class, description="In permissions report, how did the current user get this network"))
	public List<UserNameAdto> sources;

	public UserWifiNetworkAdto()
	{ }

	public UserWifiNetworkAdto(WifiNetworkWithStaticIp network, boolean includePassword) {
		super(network.getWifiNetwork(), null, includePassword);
		// Without a static IP configuration on the network, staticIpConfig stays null.
		if (network.getStaticIpAddressConfig() != null)
			this.staticIpConfig = new StaticIpAddressConfigAdto(network.getStaticIpAddressConfig());
	}

	public UserWifiNetworkAdto(WifiNetworkReportEntry entry) {
		// Report entries always go through with includePassword false.
		this(entry.network, false);
		if (entry.sources != null)
			sources = UserNameAdto.convert(entry.sources, false);
	}

	/**
	 * networks must be non-null. Each element goes through the network constructor with the same
	 * includePassword flag.
	 */
	public static List<UserWifiNetworkAdto> convert2(Collection<WifiNetworkWithStaticIp> networks, boolean includePassword) {
		List<UserWifiNetworkAdto> networkAdtos = new ArrayList<UserWifiNetworkAdto>(networks.size());
		for (WifiNetworkWithStaticIp network: networks)
			networkAdtos.add(new UserWifiNetworkAdto(network, includePassword));

		return networkAdtos;
	}

	public static List<UserWifiNetworkAdto> convert(Collection<WifiNetworkReportEntry> entries) {
		// A null collection gives an empty list instead of null.
		return entries == null ? new ArrayList<>() : entries.stream().map(UserWifiNetworkAdto::new).collect(Collectors.toList());
	}

}
