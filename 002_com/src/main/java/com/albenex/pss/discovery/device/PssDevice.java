/*
 * Models one device reached over a named network interface, holding its MAC decoded from text,
 * IPv4 addresses derived from that MAC, the forwarded SSH and HTTP ports, and the latest discovery
 * response it sent. updateDiscoveryResponse stores a changed response, sets the mode from its
 * devAgent flag, then notifies listeners after leaving the lock. getDiscoveryResponse rebuilds the
 * stored response with the current ports and an optional request sequence number, returning null
 * until a response and both ports are known. Adapter lets Gson build instances from JSON records.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.DiscoveryResponse;
import com.albenex.pss.discovery.DiscoveryResponseBuilder;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.discovery.DiscoveryRequestHandler;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PssDevice {
  private static final Logger LOG = Log.makeLog();

  private final String ifName;
  private Device.DeviceType type;

  private final byte[] mac;
  private InetAddress ip4Address;
  private InetAddress interfaceIp4Address;

  /**
   * -1 marks a port as not yet known; getDiscoveryResponse refuses to answer while either is -1.
   */
  private int sshPort = -1;
  private int httpPort = -1;

  private String discoveryResponse;

  private List<DiscoveryListener> listeners = new ArrayList<DiscoveryListener>();

  private PssDeviceMode mode;
  private boolean forwarding;

  public PssDevice(String ifName, String type, String mac, int sshPort, int httpPort) {
      this.ifName = ifName;
      this.type = Device.DeviceType.valueOf(type);
      this.mac = decodeMacString(mac);

      ip4Address = generateIp4Address(this.mac);
      interfaceIp4Address = generateInterfaceIp4Address(ip4Address);
      // Every device starts as discovered until a discovery response sets legacy or dev_agent.
      mode = PssDeviceMode.discovered;
      setPorts(sshPort, httpPort);
  }

  public Device.DeviceType getType() {
    return type;
  }

  public PssDeviceMode getMode() {
    return mode;
  }

  @Override
  public String toString() {
    return ifName;
  }

  /**
   * Identity is interface name plus derived address, so MACs that differ only in bytes 0 to 2 or
   * the top two bits of byte 3 are equal on the same interface.
   */
  @Override
  public boolean equals(Object o) {
      if (o instanceof PssDevice) {
          PssDevice other = (PssDevice) o;
          return other.ifName.equals(this.ifName) && other.ip4Address.equals(this.ip4Address);
      }
      return false;
  }

  @Override
  public int hashCode() {
      return ifName.hashCode() + ip4Address.hashCode();
  }

  /**
   * Needs at least six colon-separated hex groups; fewer raise ArrayIndexOutOfBoundsException and
   * non-hex text raises NumberFormatException.
   */
  private byte[] decodeMacString(String mac) {
      byte[] macBytes = new byte[6];
      String[] splits = mac.split(":");
      for (int i = 0; i < 6; ++i) {
          macBytes[i] = (byte) Integer.parseInt(splits[i], 16);
      }
      return macBytes;
  }

  private static InetAddress generateIp4Address(byte[] mac) {
      byte[] addr = new byte[4];
    addr[0] = 10;
    addr[1] = mac[4];
    addr[2] = mac[5];
    addr[3] = (byte) ((mac[3] << 2) & 0xFC | 1);
    try {
        return Inet4Address.getByAddress(addr);
    } catch (UnknownHostException e) {
        throw new Error(e);
    }
  }

  private static InetAddress generateInterfaceIp4Address(InetAddress deviceAddress) {
      byte[] addr = deviceAddress.getAddress();
      addr[3]++;
    try {
        return Inet4Address.getByAddress(addr);
    } catch (UnknownHostException e) {
        throw new Error(e);
    }
  }

  public InetAddress getIp4Address() {
      return ip4Address;
  }

  public InetAddress getInterfaceIp4Address() {
      return interfaceIp4Address;
  }

  /**
   * Formats the MAC as lowercase two-digit hex joined by colons, such as 00:11:22:33:44:55.
   */
  public String getDid() {
      StringBuilder macAddrBuilder = new StringBuilder(18);
      for (int i = 0 ; i < mac.length; i++) {
          macAddrBuilder.append(String.format("%02x", mac[i]));
          if (i < (mac.length - 1)) {
              macAddrBuilder.append(":");
          }
      }
      return macAddrBuilder.toString();
  }

  public synchronized void setPorts(int sshPort, int httpPort) {
      // Forwarding needs both ports positive; a zero or -1 port turns it off.
      forwarding = httpPort > 0 && sshPort > 0;
      this.httpPort = httpPort;
      this.sshPort = sshPort;
  }

  public int getSshPort() {
      return sshPort;
  }

  public int getHttpPort() {
      return httpPort;
  }

  public boolean isForwarding() {
    return forwarding;
  }

  public void updateDiscoveryResponse(String discoveryResponse) {
    boolean updated = false;
    synchronized (this) {
      // Only a response that differs from the stored one is parsed, stored and announced, so
      // repeated identical responses notify no one.
      if (!DiscoveryResponse.areEqual(this.discoveryResponse, discoveryResponse)) {
        DiscoveryResponse parsedResponse = DiscoveryResponse.parse(discoveryResponse, null);
        PssDeviceMode newMode = (parsedResponse.devAgent) ? PssDeviceMode.dev_agent : PssDeviceMode.legacy;
        if (!mode.equals(newMode)) {
          mode = newMode;
        }
        this.discoveryResponse = discoveryResponse;
        updated = true;
      }
    }
    // Listeners are called after leaving the monitor, so they can call back into this device.
    if (updated) {
      notifyDiscoveryResponseUpdated();
    }
  }

  public String getDiscoveryResponse() {
    DiscoveryResponseBuilder response = getDiscoveryResponse(null);
    if (response != null) {
      return response.toString();
    }
    return null;
  }

  /**
   * Returns a builder of the stored response with httpPort and sshPort appended, or null if no
   * response is stored or either port is -1.
   */
  public DiscoveryResponseBuilder getDiscoveryResponse(DiscoveryRequestHandler.DiscoveryRequest request) {
    synchronized (this) {
      if (discoveryResponse == null) {
        LOG.debug("[" + getDid() + "] - No discovery response received yet.");
        return null;
      }
      // Patch the stored discovery response with the ports from the PssDevice.
      DiscoveryResponseBuilder newResponse = new DiscoveryResponseBuilder(discoveryResponse);
      DiscoveryResponse discovery = DiscoveryResponse.parse(discoveryResponse, null);
      if (httpPort == -1) {
        LOG.warn("[" + getDid() + "] - No http port");
        return null;
      }
      newResponse.append("httpPort", httpPort);
      if (sshPort == -1) {
        LOG.warn("[" + getDid() + "] - No SSH port");
        return null;
      }
      newResponse.append("sshPort", sshPort);

      // The request's sequence number is added as reqn only when the stored response has none.
      if (request != null && request.seqNum != null) {
        if (discovery.reqN == null) {
          newResponse.append("reqn", request.seqNum);
        } else {
          LOG.warn("[" + getDid() + "] - Failed to splice sequence response sequence number, reqn field already present");
        }
      }
      return newResponse;
    }
  }

  public void addListener(DiscoveryListener listener) {
    listeners.add(listener);
  }

  private void notifyDiscoveryResponseUpdated() {
    for (DiscoveryListener listener : listeners) {
      listener.discoveryResponseUpdated(this);
    }
  }

  /**
   * Expects device, type, mac, sshPort and httpPort fields; a type that is not a DeviceType name
   * makes valueOf throw.
   */
  public static class Adapter implements JsonDeserializer<PssDevice> {

    @Override
    public PssDevice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = (JsonObject) json;
        return new PssDevice(object.get("device").getAsString(),
                             object.get("type").getAsString(),
                             object.get("mac").getAsString(),
                             object.get("sshPort").getAsInt(),
                             object.get("httpPort").getAsInt());
    }
  }
}
