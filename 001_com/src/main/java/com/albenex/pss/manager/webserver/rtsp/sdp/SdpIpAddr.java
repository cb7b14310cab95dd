package com.albenex.pss.manager.webserver.rtsp.sdp;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class SdpIpAddr {
    public static enum Type { IP4, IP6 };
    
    public Type type;
    public String addr;
    
    public SdpIpAddr(Type type, String addr) {
        this.type = type;
        this.addr = addr;
    }

    /**
     * Any other value, including null, falls back to the IP4 loopback address.
     */
    public SdpIpAddr(InetAddress ipAddress) {
        if (ipAddress instanceof Inet4Address) {
            this.type = Type.IP4;
            this.addr = ipAddress.getHostAddress();
        } else if (ipAddress instanceof Inet6Address) {
            this.type = Type.IP6;
            this.addr = ipAddress.getHostAddress();
        } else {
            this.type = Type.IP4;
            this.addr = "127.0.0.1";
        }
    }
    
    @Override
    public String toString() {
        return type + " " + addr;
    }
    
    /**
     * Type.valueOf accepts only exactly IP4 or IP6, and any other token throws
     * IllegalArgumentException.
     */
    public static SdpIpAddr parse(String type, String addr) {
        return new SdpIpAddr(Type.valueOf(type), addr);
    }
}
