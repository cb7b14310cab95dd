/*
 * Validates and converts dotted-decimal IPv4 strings. One shared regex of four groups of one to
 * three digits backs isIPv4Address and toIPv4AddressBytes, and each then checks that every group
 * is at most 255. parseIPv4Address runs isIPv4Address before InetAddress.getByName, so only
 * literal addresses reach the resolver. convertToCidr turns wildcard notation into CIDR and
 * validates it with SubnetUtils, and getNetworkName masks raw address bytes down to the network
 * part.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Utilities for handling IPv4 addresses.
 */
public class Ipv4Util {
    /**
     * The unspecified address, returned by parseIPv4Address for empty input when empty input is
     * allowed.
     */
    private static final InetAddress INADDR_ANY;

    private static Pattern IPV4_ADDRESS_REGEX;
    static {
        try {
            INADDR_ANY = InetAddress.getByName("0.0.0.0");
        } catch (UnknownHostException e) {
            throw new Error(e);
        }
        IPV4_ADDRESS_REGEX = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    }

    public static String convertToCidr(String ipAddr) {
        if (ipAddr.equals("*")) {
            // catch all is represented as 0.0.0.0/0
            return "0.0.0.0/0";
        }

        int mask = 32;
        if (ipAddr.contains("*")) {
            String[] bitBlocks = ipAddr.split("\\.");

            if (bitBlocks.length != 4) {
                throw new IllegalArgumentException(ipAddr + " is not a valid IP address");
            }

            // Scans backward from the last octet and stops at the first one that is not a
            // wildcard, so only trailing wildcards are replaced and a middle "*" is left for the
            // SubnetUtils check below.
            for (int i = bitBlocks.length-1; i >=0; i--) {
                if (bitBlocks[i].equals("*")) {
                    bitBlocks[i] = "0";
                    mask -= 8;
                } else {
                    break;
                }
            }

            ipAddr = String.join(".", bitBlocks);
        }

        String cidr = ipAddr.contains("/") ? ipAddr : ipAddr + "/" + mask;

        // let's just make sure this is valid!
        try {
            // Built only to validate the string and then discarded; its exception is replaced by
            // one that names the caller's input.
            new SubnetUtils(cidr);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(ipAddr + " is not a valid IP address");
        }

        return cidr;
    }

    public static String getNetworkName(byte[] address, int mask) {
        if (address.length != 4) {
            return null;
        }
        int maskBits = 0xffffffff << (32-mask);
        int addr1 = (address[0] & 0xff) & (maskBits >> 24);
        int addr2 = (address[1] & 0xff) & (maskBits >> 16);
        int addr3 = (address[2] & 0xff) & (maskBits >> 8);
        int addr4 = (address[3] & 0xff) & maskBits;
        return String.format("%d.%d.%d.%d", addr1, addr2, addr3, addr4);
    }

    public static Inet4Address parseIPv4Address(String str, boolean allowEmpty, boolean allowZero) throws StringUtil.IpAddressParseException {
        try {
            InetAddress addr;
            if (StringUtil.isEmpty(str)) {
                if (!allowEmpty) {
                    throw new StringUtil.IpAddressParseException("empty IPv4 address");
                }
                addr = INADDR_ANY;
            } else {
                if (!isIPv4Address(str)) {
                    throw new StringUtil.IpAddressParseException("invalid IPv4 address: " + str);
                }
                addr = InetAddress.getByName(str);
            }
            if (!(addr instanceof Inet4Address)) {
                throw new StringUtil.IpAddressParseException("expected Inet4Address, not " + addr.getClass().getName() + ": " + str);
            }
            if (!allowZero && addr.isAnyLocalAddress()) {
                throw new StringUtil.IpAddressParseException("zero IPv4 address");
            }
            return (Inet4Address) addr;
        } catch (UnknownHostException e) {
            throw new StringUtil.IpAddressParseException("unexpected exception parsing IPv4 address: " + str, e);
        }
    }

    /**
     * Is ip a valid IPv4 address?
     *
     * @param ip IP address to test
     * @return whether ip is a valid IPv4 address
     */
    public static boolean isIPv4Address(String ip) {
        if (ip == null)
            return false;

        Matcher matcher = IPV4_ADDRESS_REGEX.matcher(ip);
        if (!matcher.matches())
            return false;

        try {
            // The regex caps each group at three digits, so parseInt cannot overflow and only the
            // 255 bound can fail.
            for (int i = 1; i <= 4; ++i) {
                int n = Integer.parseInt(matcher.group(i));
                if (n < 0 || n > 255)
                    return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Convert dotted decimal IPv4 address to bytes.
     *
     * @param ip IP address to convert
     * @return IP bytes or null if bad
     */
    public static byte[] toIPv4AddressBytes(String ip) {
        // ip must not be null, because it goes straight to the matcher without the null check that
        // isIPv4Address makes.
        Matcher matcher = IPV4_ADDRESS_REGEX.matcher(ip);
        if (!matcher.matches())
            return null;

        try {
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; ++i) {
                int n = Integer.parseInt(matcher.group(i+1));
                if (n < 0 || n > 255)
                    return null;

                // Values 128 to 255 become negative bytes through the cast, keeping the same bit
                // pattern.
                bytes[i] = (byte)n;
            }
            return bytes;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
