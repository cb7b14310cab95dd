/*
 * Parses a MAC range such as "02:11:22/24" into a 48-bit start value and a range size, then
 * formats bounds and random addresses within it. With null or empty input the defaults give
 * 02:00:00:00:00:00 to 02:00:00:00:00:ff. Example: "02:11:22/24" becomes 0x021122000000 with 2^24
 * addresses. A BLUETOOTH range starts at ...000004 and holds 2^24-4 addresses, so it still ends at
 * 02:11:22:ff:ff:ff.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.concurrent.ThreadLocalRandom;

public class MacAddressRange {

	private static final Log LOG = Log.makeLog();
	private long macPrefix = 0x020000000000L;
	private long macRandomRange = 256;

	public MacAddressRange(String userMacRange, MacAddressRangeType type) throws MacAddressRangeParseException {
		if (userMacRange != null) {
			// Colons are stripped so the remaining hex digits can be parsed as one number.
			userMacRange = userMacRange.replaceAll(":", "");
		}
		if (!StringUtil.isEmpty(userMacRange)) {
			try {
				int slashIndex = userMacRange.indexOf('/');
				String prefix = slashIndex == -1 ? userMacRange : userMacRange.substring(0, slashIndex);
				if (!StringUtil.isEmpty(prefix)) {
					// Shifting left by 48 minus four bits per hex digit aligns the digits to the
					// top of the 48-bit address.
					this.macPrefix = (Long.parseLong(prefix, 16) << (48 - prefix.length() * 4));
				}
				this.macPrefix &= 0x7fffffffffffL; // Clear the top bit of the 48-bit address

				if (MacAddressRangeType.BLUETOOTH == type) {
					this.macPrefix += 0x4; // Bluetooth addresses start four above the prefix
				}

				int prefixBits;
				if (slashIndex == -1) {
					prefixBits = prefix.length() * 4;
				} else {
					prefixBits = Integer.parseInt(userMacRange.substring(slashIndex + 1));
				}

				// The clamp keeps the range between 2^8 and 2^47 addresses, whatever prefix length
				// was given.
				prefixBits = Math.max(1, Math.min(40, prefixBits));
				this.macRandomRange = 1L << (48 - prefixBits);

				if (MacAddressRangeType.BLUETOOTH == type) {
					this.macRandomRange -= 4L; // Keep the end of the range unchanged after the shifted start
				}
			} catch (Throwable t) {
				LOG.error(t, "Invalid user BLE mac prefix specification: %s", userMacRange);
				throw new MacAddressRangeParseException("Invalid mac prefix", t);
			}
		}
	}

	/**
	 * With null input the constructor skips parsing entirely, so the wrapped Error is only a
	 * guard.
	 */
	public static MacAddressRange getEmpty(MacAddressRangeType type) {
		try {
			return new MacAddressRange(null, type);
		} catch (MacAddressRangeParseException e) {
			throw new Error("Failed to parse empty " + type.name() + " MAC range.", e);
		}
	}

	@Override
	public String toString() {
		return String.format("%s - %s", longToMacStr(macPrefix), longToMacStr(macPrefix + macRandomRange - 1));
	}

	public String getMinMacRange() {
		return longToMacStr(this.macPrefix);
	}

	public String getMaxMacRange() {
		return longToMacStr(this.macPrefix + macRandomRange - 1);
	}

	public String getNewMac() {
		// Uses addition so the result stays between getMinMacRange() and getMaxMacRange().
		long n = this.macPrefix + ThreadLocalRandom.current().nextLong(0, macRandomRange);
		return longToMacStr(n);
	}

	/**
	 * Prints the low 48 bits as six lowercase hex bytes, most significant byte first.
	 */
	private String longToMacStr(long n) {
		return String.format("%02x:%02x:%02x:%02x:%02x:%02x", (n >> 40) & 0xff, (n >> 32) & 0xff, (n >> 24) & 0xff, (n >> 16) & 0xff,
				(n >> 8) & 0xff, (n) & 0xff);
	}

	public static class MacAddressRangeParseException extends Exception {
		private static final long serialVersionUID = -3603398992214017857L;

		public MacAddressRangeParseException(String message, Throwable cause) {
			super(message, cause);
		}
	}

}
