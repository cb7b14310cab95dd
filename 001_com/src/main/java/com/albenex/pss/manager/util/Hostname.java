package com.albenex.pss.manager.util;

import com.albenex.pss.manager.json.DiscoveryHost;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Various utilities for finding hostname information.
 */
public class Hostname {

    private static final Log LOG = Log.makeLog();

    public static final String LOCALHOST = "127.0.0.1";

    public static final String LOCALHOST6 = "::1";

    /**
     * Both loopback constants are parsed once at class load; a literal address never needs DNS, so
     * the catch below only turns a checked exception into an Error.
     */
    public static final InetAddress LOCALHOST_ADDRESS;
    public static final InetAddress LOCALHOST6_ADDRESS;

    static {
        try {
            LOCALHOST_ADDRESS = InetAddress.getByName(LOCALHOST);
            LOCALHOST6_ADDRESS = InetAddress.getByName(LOCALHOST6);
        } catch (UnknownHostException e) {
            // Should never happen
            throw new Error(e);
        }
    }

    /**
     * Caches the first routable address found by getLocalHost; it stays null while only loopback,
     * link-local or unnamed addresses have been found.
     */
    private static InetAddress host = null;

    /**
     * Gets the hostname presented by the O/S
     * @return a string with the hostname as presented by the O/S
     */
    public static String getHostname() {
        return OsUtil.getMachineName();
    }
    
    /**
     * Attempt to get a network host name for this machine.
     * @return the hostname or null if one could not be found.
     */
    public static String getNetworkHostname() {
        // We can't just return the hostname, the hostname is an o/s 
        // concept not a network one.
        try {
            InetAddress hostAddress = getLocalHost();
            String hostAddressStr = hostAddress.getHostAddress();
            String hostName = hostAddress.getHostName();
            if (hostName.equals(hostAddressStr)) {
                LOG.warn("Could not resolve local host address '%s' to name", hostAddressStr);
                return null;
            }
            // Names starting with "localhost" are not useful to other machines.
            if ( hostName.startsWith("localhost") ) {
                LOG.warn("Only localhost hostname found");
                return null;
            }
            return hostName;
        } catch (UnknownHostException e) {
            LOG.error(e, "Error getting local hostname");
            return null;
        }
    }

    /**
     * Find the most likely IP address that other machines can use to communicate with
     * this machine.
     * @return the host address
     * @throws UnknownHostException if the network interfaces could not be listed
     */
    public static synchronized InetAddress getLocalHost() throws UnknownHostException {
        // Return the address cached by an earlier call
        if (host != null)
            return host;

        InetAddress h = null;
        try {
            h = InetAddress.getLocalHost();
        } catch (Throwable t) {
            LOG.error(t, "Error getting local host address");
        }
        // A link-local result is kept as a fallback here, unlike loopback, but the scan below may
        // replace it with any routable address.
        if (h == null || h.isLoopbackAddress() || h.isLinkLocalAddress() ) {
            if (h != null && h.isLoopbackAddress()) {
                LOG.warn("Loopback host unsuitable: %s", h);
                // Discard it and look for a better one
                h = null;
            }
            // See if we can find something more suitable
            // We deliberately do not allow a valid off net network address to be overridden
            // by loopback or lowly link local values as they are never going to be useful.
            InetAddress ll = null;
            // IPv4 sorts first, so the first routable address taken is IPv4 when the machine has
            // one.
            List<InetAddress> addrs = getAllLocalUsingNetworkInterface(true, false, true);
            LOG.info("Considering these addresses: %s", StringUtil.join(addrs, ","));
            for (InetAddress addr : addrs) {
                if (addr.isLoopbackAddress()) {
                    continue;
                }
                if (addr.isLinkLocalAddress()) {
                    // Only used if nothing better is found
                    ll = addr;
                    continue;
                }
                h = addr;
                break;
            }
            if (h == null) {
                h = ll;
            }
        }
        if (h == null) {
            LOG.warn("No local host address found - resorting to 127.0.0.1");
            h = LOCALHOST_ADDRESS;
        }
        // An InetAddress whose toString starts with "/" holds no host name; getHostName does the
        // reverse lookup and stores the name in the object.
        if (!h.isLoopbackAddress() && !h.isLinkLocalAddress() && h.toString().startsWith("/")) {
            // The address has no name yet; try to resolve one
            h.getHostName();
        }
        // An address that still prints with a leading "/" had no reverse name, so it is returned
        // without being cached.
        if (h.isLoopbackAddress() || h.isLinkLocalAddress() || h.toString().startsWith("/")) {
            LOG.info("Found temporary localHost address: '%s'", h);
            // Not cached, so a better address can be found on a later call.
        } else {
            LOG.info("Found localHost address: '%s'", h);
            host = h;
        }
        return h;
    }

    /**
     * Get all local interface addresses using the NetworkInterface class.
     * @param ignoreLoopback true to ignore loopback addresses
     * @param ignoreIp6 true to ignore IPv6 addresses
     * @param preferIp4 true if ipv4 addresses should be listed first
     * @return the set of addresses
     */
    public static List<InetAddress> getAllLocalUsingNetworkInterface(
                    final boolean ignoreLoopback,
                    final boolean ignoreIp6,
                    final boolean preferIp4
                    ) throws UnknownHostException {
        try {
            ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                Enumeration<InetAddress> e2 = ni.getInetAddresses();
                while (e2.hasMoreElements()) {
                    InetAddress inet = e2.nextElement();
                    if (ignoreLoopback && inet.isLoopbackAddress()) {
                        continue;
                    }
                    if (ignoreIp6 && inet instanceof Inet6Address) {
                        continue;
                    }
                    addresses.add(inet);
                }
            }
            Collections.sort(addresses, new Comparator<InetAddress>() {
                @Override
                public int compare(InetAddress inet1, InetAddress inet2) {
                    if (preferIp4) {
                        if (inet1 instanceof Inet6Address
                            && inet2 instanceof Inet4Address) {
                                return 1;
                        }
                        if (inet2 instanceof Inet6Address
                            && inet1 instanceof Inet4Address) {
                                return -1;
                        }
                    }
                    return inet1.getHostAddress().compareTo(inet2.getHostAddress());
                }
            });
            return addresses;
        } catch (SocketException ex) {
            // The interface listing error is reported as UnknownHostException for the loopback
            // literal, so callers handle a single exception type.
            throw new UnknownHostException(LOCALHOST);
        }
    }

    /**
     * Try to find a non local address by looking at the NetworkInterface.
     * @return an InetAddress representing the address or null if none is found.
     * @throws UnknownHostException if the network interfaces could not be listed
     */
    public static InetAddress getFirstNonLocalServerAddress() throws UnknownHostException {
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                Enumeration<InetAddress> e2 = ni.getInetAddresses();
                while (e2.hasMoreElements()) {
                    InetAddress inet = e2.nextElement();
                    if (inet.isLinkLocalAddress() || inet.isLoopbackAddress())
                        continue;
                    return inet;
                }
            }
        } catch (SocketException ex) {
            throw new UnknownHostException(LOCALHOST);
        }
        return null;
    }

    /**
     * Get the IP V4 or V6 address for the localhost.
     * @param ipv6 true for the IPv6 version
     * @return the local host address of the requested type
     */
    public static final InetAddress getLoopbackAddress(boolean ipv6) {
        try {
            return InetAddress.getByName(ipv6 ? LOCALHOST6 : LOCALHOST);
        } catch (UnknownHostException e) {
            throw new Error(e);
        }
    }

    /**
     * Lists every non-loopback, non-link-local address on interfaces that are up, each paired with
     * the port; if listing fails, the set may be partial or empty.
     */
    public static Set<DiscoveryHost> getPlausibleDiscoveryHosts(int port) {
        Set<DiscoveryHost> autoHosts = new HashSet<>();
        // For this instance, add all inet addresses as potential hosts
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while(e.hasMoreElements()) {
                NetworkInterface i = e.nextElement();
                if (!i.isUp())
                    continue;
                for (InterfaceAddress ia : i.getInterfaceAddresses()) {
                    InetAddress addr = ia.getAddress();
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                        continue;
                    }
                    if (addr instanceof Inet6Address a6) {
                        if (Ipv6Util.isTeredoAddress(a6)) {
                            // Teredo tunnel addresses are skipped
                            continue;
                        }
                    }
                    autoHosts.add(new DiscoveryHost(addr.getHostAddress(), port));
                }
            }
        } catch (SocketException e) {
            LOG.error(e, "Failed to get IP addresses for discovery configuration");
        }
        return autoHosts;
    }

    public static boolean isLocalhost(String host) {
        return host != null && (LOCALHOST.equals(host) || LOCALHOST6.equals(host));
    }

    public static final void main(String...args) throws Throwable {
        InetAddress address = getLocalHost();
        String networkHostname = getNetworkHostname();
        String hostname = getHostname();
        LOG.info("Address: %s", address);
        LOG.info("Network Hostname: %s", networkHostname);
        LOG.info("Hostname: %s", hostname);
    }

}
