package com.albenex.pss.util;

import com.albenex.pss.manager.config.WifiNetworkBehaviourCdto;
import com.albenex.pss.manager.config.WifiNetworkCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;

import java.util.function.Predicate;

public class NetworkUtils
{
	public static boolean checkPerNetworkOption(WifiProfileCdto wifiProfile,
		Predicate<WifiNetworkCdto> networkChecker, Predicate<WifiNetworkBehaviourCdto> userDefinedBehaviourChecker)
	{
		// First, check whether any specified Wifi Network overrides whatever the general option is.
		// Second, check whether the user defined option, if included, would cause the check to trigger.
		if(wifiProfile.networks != null && wifiProfile.networks.stream().anyMatch(networkChecker))
		{
			// The user has specifically defined a first match.
			// Whatever is included in configuration that causes a match, is characteristic
			// to that network.
			return true;
		}
		// With no user behaviour set the check is false.
		return wifiProfile.userNetworkBehaviour != null && userDefinedBehaviourChecker.test(wifiProfile.userNetworkBehaviour);
	}
}
