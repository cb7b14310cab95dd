/*
 * Holds one interface's MAC bytes and its addresses in a TreeSet; interfaces sort by the
 * dash-separated MAC text.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.util.StringUtil;

import java.util.Set;
import java.util.TreeSet;

// a network interface identified by its MAC address, with its addresses;
// rotate derives a MAC variant for a given index
public class RtspNetworkInterface implements Comparable<RtspNetworkInterface> {
	byte[] mac;
	String macAddress;
	Set<Addr> addresses;

	public RtspNetworkInterface(final byte[] mac) {
		// Keeps its own copy, so later changes to the caller's array do not alter this interface.
		this.mac = mac.clone();
		macAddress = StringUtil.toMac(mac, "-");
		addresses = new TreeSet<>();
	}

	/**
	 * Works on a copy and leaves mac unchanged; byte arithmetic wraps. For index 450, bytes 1, 2
	 * and 3 gain 1, 3 and 51.
	 */
	public byte[] rotate(final int index) {
		byte[] rotated = mac.clone();
		rotated[1] += 1 + (index / 40000);
		rotated[2] += 1 + (index / 200);
		rotated[3] += 1 + (index % 200);
		return rotated;
	}

	@Override
	public int compareTo(final RtspNetworkInterface o) {
		return macAddress.compareTo(o.macAddress);
	}

	public static class Addr implements Comparable<Addr> {
		String mac;
		String address;

		public Addr(final String address) {
			this.address = address;
		}

		@Override
		public int compareTo(final Addr o) {
			// Compares the hex text of the parsed address bytes, not the dotted strings; addresses
			// that compare equal count as duplicates in the set.
			byte[] myIp = Ipv4Util.toIPv4AddressBytes(address);
			String myAddress = StringUtil.toHex(myIp);
			byte[] theirIp = Ipv4Util.toIPv4AddressBytes(o.address);
			String theirAddress = StringUtil.toHex(theirIp);
			return myAddress.compareTo(theirAddress);
		}
	}

}
