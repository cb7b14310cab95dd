package com.albenex.pss.util;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.net.util.SubnetUtils;

public class SubnetMatcher {
	private final static Log LOG = Log.makeLog();
	private SubnetUtils.SubnetInfo[] subnets;
	/**
	 * TRUE matches everything, FALSE nothing, null means check the subnets.
	 */
	private Boolean fixedMatch;

	private SubnetMatcher(SubnetUtils.SubnetInfo[] subnets, Boolean fixedMatch) {
		this.subnets = subnets;
		this.fixedMatch = fixedMatch;
	}
	

	public static SubnetMatcher forNone() {
		return new SubnetMatcher(null, false);
	}
	
	public static SubnetMatcher forSubnets(String subnetExpr) {
		List<SubnetUtils.SubnetInfo> subnets = new ArrayList<>();
		// a null expression is treated as empty
		for (String cidr : (subnetExpr == null ? "" : subnetExpr).split("[;,]")) {
			if (StringUtil.isEmpty(cidr))
				continue;
			SubnetUtils util = new SubnetUtils(cidr.trim());
			util.setInclusiveHostCount(true);  // include network and broadcast addresses, so that e.g. .255 is in range
			subnets.add(util.getInfo());
		}
		// No usable subnets in the expression means every address matches, unlike forNone.
		boolean fixedMatch = subnets.isEmpty();
		return new SubnetMatcher(subnets.toArray(new SubnetUtils.SubnetInfo[subnets.size()]), fixedMatch ? true :  null);
	}

	public boolean matches(String address) {
		if (fixedMatch != null)
			return fixedMatch;
		if (address == null)
			return true;
		try {
			InetAddress addr = InetAddresses.forString(address);
			Integer addrToCheck = null;
			if (addr instanceof Inet4Address)
				addrToCheck =  addr.hashCode(); // the hash code of an IPv4 address is the address as an int
			else if (addr instanceof Inet6Address) {
				if (((Inet6Address) addr).isLoopbackAddress())
					addrToCheck = Inet4Address.getLoopbackAddress().hashCode();
			}
			if (addrToCheck != null) {
				for (SubnetUtils.SubnetInfo subnet : subnets) {
					if (subnet.isInRange(addrToCheck))
						return true;
				}
				return false;				
			}
			return false;  // no other IPv6 address can match any of the specified subnets (we assume they're IPv4)
		} catch (Throwable t) {
			LOG.info("Invalid address %s", address);
			return false;
		}
	}
	
	@Override
	public String toString() {
		if (fixedMatch != null)
			return fixedMatch ? "ALL" : "NONE";
		// With forNone, subnets is null, but fixedMatch returns before this line.
		return StringUtil.cList(Arrays.stream(subnets).map(sn -> sn.getCidrSignature()).collect(Collectors.toList()));
	}

	
	public String toInitSettingString() {
		// Subnets joined with ';', the same separator forSubnets accepts; forNone has no subnets
		// and gives NONE, as toString does.
		if (Boolean.FALSE.equals(fixedMatch))
			return "NONE";
		return StringUtil.listC(";",";","", Arrays.stream(subnets).map(sn -> sn.getCidrSignature()).collect(Collectors.toList()));

	
	}
}
