package com.albenex.pss.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The server machine's own network interfaces and addresses.
 */
public class NetworkUtil
{
    private static final Log LOG = Log.makeLog();
    /**
     * Each octet is 250-255, 200-249, 100-199 or 0-99 with no leading zero, and matches() needs
     * the whole string.
     */
    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");

    /** An interface as the ONVIF and RTSP code reports it; mac is like "aa-bb-cc-dd-ee-ff". */
    public static class NetworkInterfaceDto
    {
        public String name;
        public String mac;
        public int mtu;
    }

    /** A dotted-quad IPv4 address, each part 0 to 255, without leading zeros. */
    public static boolean isIp4Address(String text)
    {
        return text != null && IPV4.matcher(text).matches();
    }

    /** The interface that holds the given local address, or null (also for a bad address). */
    public static NetworkInterfaceDto getInterfaceFromIp(String ip)
    {
        if (ip == null || ip.isEmpty())
            return null;
        try {
            InetAddress address = InetAddress.getByName(ip);
            // Null when no local interface carries this address.
            NetworkInterface ni = NetworkInterface.getByInetAddress(address);
            if (ni == null)
                return null;
            NetworkInterfaceDto dto = new NetworkInterfaceDto();
            dto.name = ni.getName();
            dto.mac = StringUtil.toMac(ni.getHardwareAddress(), "-");
            dto.mtu = ni.getMTU();
            return dto;
        } catch (UnknownHostException | SocketException e) {
            LOG.warn("No interface for address %s: %s", ip, e.getMessage());
            return null;
        }
    }

    /**
     * The machine's preferred IPv4 address: that of the first (by index) interface that is up, not
     * a loopback, preferring private (site-local) addresses; null if there is none.
     */
    public static String getPreferredBaseAddress()
    {
        List<Inet4Address> candidates = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // getNetworkInterfaces has no defined order, so sorting by index keeps the choice the
            // same from run to run.
            interfaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));
            for (NetworkInterface ni : interfaces) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual())
                    continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    // Link-local 169.254.x.x addresses are left out because they are
                    // self-assigned, not routable.
                    if (ia.getAddress() instanceof Inet4Address a && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                        candidates.add(a);
                }
            }
        } catch (SocketException e) {
            LOG.error(e, "Cannot list network interfaces");
            return null;
        }
        // Picks the first site-local address (10/8, 172.16/12, 192.168/16) in interface order. If
        // there is none, it takes the first candidate of any kind.
        return candidates.stream()
                .filter(InetAddress::isSiteLocalAddress)
                .findFirst()
                .or(() -> candidates.stream().findFirst())
                .map(InetAddress::getHostAddress)
                .orElse(null);
    }

    /** The MAC address of the interface with the preferred base address, or null. */
    public static String getLocalMacAddress()
    {
        // A null preferred address makes getInterfaceFromIp return null, so no lookup happens.
        NetworkInterfaceDto dto = getInterfaceFromIp(getPreferredBaseAddress());
        return dto == null ? null : dto.mac;
    }

    /** The IP address of a host name, or the name itself if it can't be resolved. */
    public static String resolveAddress(String host)
    {
        if (host == null)
            return null;
        try {
            // An IP literal comes back as is without a lookup. Only host names query DNS.
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            LOG.warn("Cannot resolve %s", host);
            // Because the name is returned on failure, the result is never null for a non-null
            // host.
            return host;
        }
    }
}
