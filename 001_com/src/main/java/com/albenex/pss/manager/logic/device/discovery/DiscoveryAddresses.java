package com.albenex.pss.manager.logic.device.discovery;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.util.Hostname;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DiscoveryAddresses {
	static public class DiscoveryAddress {
		public InetAddress localLinkLocalAddr; // local address that this broadcast address bounces off the device.
		public String remoteAddrStr;
		public InetAddress remoteAddr;
		/**
		 * When null, discovery packets are sent from any port. The USB entry supplies specific
		 * driver ports.
		 */
		public Iterable<Integer> clientPorts; // non-random client ports used to send discovery packets from (if not null)
		
		public DiscoveryAddress(
				InetAddress localLinkLocalAddr,
				String remoteAddrStr,
				InetAddress remoteAddr,
				Iterable<Integer> clientPorts) {
			
			this.localLinkLocalAddr = localLinkLocalAddr;
			this.remoteAddrStr = remoteAddrStr;
			this.remoteAddr = remoteAddr;
			this.clientPorts = clientPorts;
		}
		
		@Override
		public String toString() {
			return localLinkLocalAddr+" => "+remoteAddrStr+" ("+remoteAddr+")";
		}
	}
		
	/**
	 * The list always begins with the localhost entry for USB devices, followed by a broadcast
	 * entry per usable IPv4 address.
	 */
	static public List<DiscoveryAddress> getDiscoveryAddresses(Site site, Iterable<Integer> usbDriverPorts) throws Throwable {
		ArrayList<DiscoveryAddress> result = new ArrayList<DiscoveryAddress>();
		List<String> allowedInterfaceNames = site.getInterfaceNames();
		
		// First try to discover any PSS Devices connected by means of USB (driver).
		// These devices are presented with a link-local address in 169.254/16 space, and
		// response packets are presented to us with that address.
		result.add(new DiscoveryAddress(Hostname.LOCALHOST_ADDRESS, "127.0.0.1", Hostname.LOCALHOST_ADDRESS, usbDriverPorts));
		
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		while(e.hasMoreElements()) {
			NetworkInterface i = e.nextElement();
			// If the interface is not allowed then don't use its interface addresses.
			if (allowedInterfaceNames != null && !allowedInterfaceNames.contains(i.getName())) {
				continue;
			}
			// If the interface is not up then don't use.
			if (!i.isUp()) {
				continue; 
			}
			getIpv4InterfaceAddresses(i, result);
		}
		return result;
	}

	private static void getIpv4InterfaceAddresses(NetworkInterface i, ArrayList<DiscoveryAddress> result) {
		for (InterfaceAddress ia : i.getInterfaceAddresses()) {
			InetAddress ba = ia.getBroadcast();
			// Only addresses with a broadcast address are kept. IPv6 addresses have none, so only
			// IPv4 survives, and loopback is excluded.
			if (ba != null && !ia.getAddress().isLoopbackAddress()) {
				result.add(new DiscoveryAddress(ia.getAddress(), ba.getHostAddress(), ba, null));
			}
		}
	}
}
