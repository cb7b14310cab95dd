/*
 * Exercises static address helpers on good and bad input. UriUtil validates base URLs and builds
 * URIs from a host, an https flag and a port. NetworkUtil recognises IPv4 text and looks up the
 * local interface for an address. SubnetMatcher renders itself as a setting string. Every test
 * calls static methods only, so the tests share no state.
 */
package com.albenex.pss.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * UriUtil, NetworkUtil and SubnetMatcher on the addresses that settings and requests hand
 * them, bad ones included.
 */
class NetworkUtilTest {

    @Test
    void baseUrlMustBeAnAbsoluteHttpUrlWithAHost() {
        assertTrue(UriUtil.isBaseUrlValid("https://vm.example.com"));
        assertTrue(UriUtil.isBaseUrlValid("http://vm.example.com:8080/site"));
        // The rejected inputs are null, no scheme, a scheme other than http or https, a space in
        // the path, user info, a query, and a port above 65535.
        assertFalse(UriUtil.isBaseUrlValid(null));
        assertFalse(UriUtil.isBaseUrlValid("vm.example.com"));
        assertFalse(UriUtil.isBaseUrlValid("ftp://vm.example.com"));
        assertFalse(UriUtil.isBaseUrlValid("https://vm.example.com/a b"));
        assertFalse(UriUtil.isBaseUrlValid("https://user@vm.example.com"));
        assertFalse(UriUtil.isBaseUrlValid("https://vm.example.com/?x=1"));
        assertFalse(UriUtil.isBaseUrlValid("https://vm.example.com:99999"));
    }

    @Test
    void uriLeavesOutTheDefaultPortAndBracketsIpv6() {
        // With https, port 443 is left out of the result, and a null port is left out the same
        // way. A non-default port such as 9080 is kept, and an IPv6 host is wrapped in brackets.
        assertEquals("https://vm.example.com", UriUtil.toUri("vm.example.com", true, 443));
        assertEquals("http://vm.example.com:9080", UriUtil.toUri("vm.example.com", false, 9080));
        assertEquals("http://[fe80::1]:9080", UriUtil.toUri("fe80::1", false, 9080));
        assertEquals("https://vm.example.com", UriUtil.toUri("vm.example.com", true, null));
    }

    @Test
    void ipv4AddressesAreDottedQuadsOfBytes() {
        assertTrue(NetworkUtil.isIp4Address("192.168.0.10"));
        assertFalse(NetworkUtil.isIp4Address("256.1.1.1"));
        assertFalse(NetworkUtil.isIp4Address("1.2.3"));
        // A leading zero in an octet makes the text invalid, just as an octet above 255 or fewer
        // than four parts does.
        assertFalse(NetworkUtil.isIp4Address("01.2.3.4"));
        assertFalse(NetworkUtil.isIp4Address("fe80::1"));
        assertFalse(NetworkUtil.isIp4Address(null));
    }

    @Test
    void noInterfaceForAnAddressThatIsNotLocal() {
        assertNull(NetworkUtil.getInterfaceFromIp(null));
        assertNull(NetworkUtil.getInterfaceFromIp(""));
        assertNull(NetworkUtil.getInterfaceFromIp("203.0.113.77")); // TEST-NET-3, never local
    }

    @Test
    void aSubnetMatcherGivesItsSettingString() {
        assertEquals("NONE", SubnetMatcher.forNone().toInitSettingString());
        // Subnets given comma-separated with spaces come back joined by semicolons with no spaces,
        // and a matcher for none renders as NONE.
        assertEquals("10.0.0.0/8;192.168.1.0/24", SubnetMatcher.forSubnets("10.0.0.0/8, 192.168.1.0/24").toInitSettingString());
    }
}
