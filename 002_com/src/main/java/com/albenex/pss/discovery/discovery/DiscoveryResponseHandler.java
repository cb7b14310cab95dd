/*
 * Runs once per received packet on a worker thread. It maps the packet's source IP address to a
 * known device and passes the decoded payload text to that device.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.util.StringUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Passes a received discovery response to the known device it came from
 */
public class DiscoveryResponseHandler implements Runnable {
    private static Logger LOG = Log.makeLog();

    private DeviceManager deviceManager;
    private DatagramPacket packet;

    public DiscoveryResponseHandler(DeviceManager deviceManager, DatagramPacket packet) {
        this.deviceManager = deviceManager;
        this.packet = packet;
    }

    @Override
    public void run() {
        InetAddress address = packet.getAddress();

        // The lookup uses the source address only; the sender's port is not considered.
        PssDevice device = deviceManager.findPssDevice(address);
        if (device == null) {
            LOG.error("Got a response from a device that doesn't exist " + address);
            return;
        }

        // Only the received length is decoded as UTF-8, not the whole buffer.
        device.updateDiscoveryResponse(StringUtil.fromUtf8(packet.getData(), 0, packet.getLength()));
    }
}
