/*
 * Builds network configuration text for a single interface, eth0, from StaticNetworkOptions in
 * three formats: resolver nameserver lines, an interfaces-style file and a systemd-networkd unit.
 * It also looks up local interfaces by display name. In both interface generators a null
 * configuration selects DHCP instead of static addressing. The systemd generator turns the dotted
 * netmask into a CIDR prefix through getPrefixLen, so a malformed mask reaches its caller as
 * UnknownHostException.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

import org.apache.log4j.Logger;

public class NetworkUtil {

  private final static Logger LOG = Log.makeLog();

  private static int getPrefixLen(String netmask) throws UnknownHostException {
    boolean stop = false;
    int len = 0;
    InetAddress address = InetAddress.getByName(netmask);

    if (address instanceof Inet4Address) {
      Inet4Address ipv4Address = (Inet4Address) address;
      byte[] bytes = ipv4Address.getAddress();
      for (int b = 0; b < bytes.length; b++) {
        // The mask takes the values 0x80, 0x40 and so on down to 1, then 0, which ends the loop
        // after eight bits.
        for (int mask = 0x80; mask != 0; mask >>= 1) {
          if ((bytes[b] & mask) == 0) {
            // From here on the mask must stay zero, which keeps the ones contiguous.
            stop = true;
          } else if (stop) {
            throw new UnknownHostException(netmask + ": invalid IPv4 network mask");
          } else {
            len++;
          }
        }
      }

      return len;
    }

    throw new UnknownHostException(netmask + ": invalid IPv4 network mask");
  }

  /**
   * Writes one "nameserver" line per non-empty DNS server, primary first, and returns an empty
   * string when neither is set.
   */
  public static String generateResolveConf(StaticNetworkOptions configuration) {
    StringBuilder s = new StringBuilder();

    if (!StringUtil.isEmpty(configuration.getPrimaryDns())) {
      s.append("nameserver ")
       .append(configuration.getPrimaryDns())
       .append("\n");
    }
    if (!StringUtil.isEmpty(configuration.getSecondaryDns())) {
      s.append("nameserver ")
       .append(configuration.getSecondaryDns())
       .append("\n");
    }

    return s.toString();
  }

  /**
   * The loopback and eth0 headers are fixed text, and only the address method after "inet "
   * varies. Static values are appended as they are, even when empty.
   */
  public static String generateInterfacesConfig(StaticNetworkOptions configuration) {
    StringBuilder s = new StringBuilder("auto lo\n" +
                                        "iface lo inet loopback\n" +
                                        "\n" +
                                        "allow-hotplug eth0\n" +
                                        "iface eth0 inet ");

    if (configuration != null) {
      s.append("static\n")
       .append("address ")
       .append(configuration.getIp())
       .append("\n")
       .append("netmask ")
       .append(configuration.getNetmask())
       .append("\n")
       .append("gateway ")
       .append(configuration.getGateway())
       .append("\n");
    } else {
      s.append("dhcp\n");
    }

    return s.toString();
  }

  public static String generateSystemdNetworkdConfig(StaticNetworkOptions configuration) throws UnknownHostException {
    StringBuilder s = new StringBuilder();

    s.append("[Match]\n");
    s.append("Name=eth0\n");
    s.append("\n");
    s.append("[Network]\n");
    if (configuration != null) {
      s.append("DHCP=no\n");
      s.append("Address="               + configuration.getIp() + "/" + getPrefixLen(configuration.getNetmask()) + "\n");
      if (StringUtil.isNotEmpty(configuration.getGateway())) {
        s.append("Gateway=" + configuration.getGateway() + "\n");
      }
      if (StringUtil.isNotEmpty(configuration.getPrimaryDns())) {
        s.append("DNS="                 + configuration.getPrimaryDns() + "\n");
      }
      if (StringUtil.isNotEmpty(configuration.getSecondaryDns())) {
        s.append("DNS="                 + configuration.getSecondaryDns() + "\n");
      }
    } else {
      s.append("DHCP=v4\n");
    }

    return s.toString();
  }

  /**
   * Matches on getDisplayName, not getName, and returns the first match. Returns null both when no
   * interface matches and when enumeration fails; the failure is logged.
   */
  public static NetworkInterface findNetworkInterface(String name) {
    try {
      for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (StringUtil.areEqual(name, i.getDisplayName())) {
          return i;
        }
      }
    } catch (SocketException e) {
      LOG.error("Error enumerating network interfaces(" + name + ")", e);
    }
    return null;
  }

  /**
   * Returns false for an unknown interface and for one that has only IPv6 addresses.
   */
  public static boolean hasIpv4Address(String interfaceName) {
    NetworkInterface networkInterface = findNetworkInterface(interfaceName);
    if (networkInterface != null) {
      for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
        if (address instanceof Inet4Address) {
          return true;
        }
      }
    }
    return false;
  }

}
