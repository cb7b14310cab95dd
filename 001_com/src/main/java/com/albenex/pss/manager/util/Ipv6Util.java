package com.albenex.pss.manager.util;

import java.net.Inet6Address;

/**
 * Utilities for recognising IPv6 transition-mechanism addresses.
 */
public class Ipv6Util {

    /** Teredo (RFC 4380): the prefix 2001:0000::/32. */
    public static boolean isTeredoAddress(Inet6Address address) {
        byte[] a = address.getAddress();
        return a[0] == 0x20 && a[1] == 0x01 && a[2] == 0x00 && a[3] == 0x00;
    }

    /** ISATAP (RFC 5214): an interface identifier of 0000:5efe or 0200:5efe followed by an IPv4 address. */
    public static boolean isIsatapAddress(Inet6Address address) {
        byte[] a = address.getAddress();
        return (a[8] & ~0x02) == 0x00 && a[9] == 0x00 && a[10] == 0x5e && a[11] == (byte) 0xfe;
    }
}
