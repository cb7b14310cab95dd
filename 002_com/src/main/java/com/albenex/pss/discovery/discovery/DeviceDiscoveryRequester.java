/*
 * Repeatedly sends a fixed UDP hello datagram to the IPv4 address of every device the device
 * manager currently lists, on the discovery client port. Sends within a round are spaced 50 ms
 * apart, and each round is padded so it lasts at least one second. The loop runs until the thread
 * is interrupted during one of its sleeps.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DeviceDiscoveryRequester implements Runnable {
    private static Logger LOG = Log.makeLog();

    private static final boolean STAGGER_REQUESTS = true;
    /**
     * Minimum length of one round in nanoseconds, which is one second; a shorter round sleeps off
     * the difference before the next one begins.
     */
    private static final int MINIMUM_DELAY_NS = 1000000000;
    private static final int STAGGER_REQUESTS_DELAY_MS = 50;

    private DatagramSocket socket;
    private DeviceManager deviceManager;
    private byte[] payloadBytes;

    public DeviceDiscoveryRequester(IntelligentChargerBase dockController, DatagramSocket socket) {
        this.deviceManager = dockController.getDeviceManager();
        this.socket = socket;
        // The payload is built once here, so the acsp port suffix reflects whether the dock
        // controller was configured at construction time and does not change later.
        this.payloadBytes = StringUtil.toUtf8("ALBENEX-PSS-HELLO,v=3" + (dockController.isConfigured() ? ",acsp=" + dockController.getHttpServerPort() : ""));
    }

    @Override
    public void run() {
        LOG.debug("DeviceDiscoveryRequester started");

        try {
            while (true) {
                long startTime = System.nanoTime();

                for (PssDevice device : this.deviceManager.getPssDevices()) {
                    InetAddress address = device.getIp4Address();

                    // Devices without an IPv4 address are skipped, and no stagger delay is taken
                    // for them.
                    if (address == null) {
                        LOG.error("Could not get address for device: " + device);
                        continue;
                    }

                    try {
                        socket.send(new DatagramPacket(payloadBytes, payloadBytes.length, address, IntelligentChargerBase.DISCOVERY_CLIENT_PORT));
                        if (STAGGER_REQUESTS) {
                            // Spaces consecutive sends; an interrupt here is not caught by the
                            // IOException handler and ends the whole loop.
                            Thread.sleep(STAGGER_REQUESTS_DELAY_MS);
                        }
                    } catch (IOException e) {
                        LOG.error(device.getDid() + ": Error sending discovery request (" + address + ")", e);
                    }
                }

                long endTime = System.nanoTime();

                // Example: if sending took 300 ms, the thread sleeps the remaining 700 ms; the
                // conversion to milliseconds truncates, so the padding can fall just short of a
                // full second.
                if (endTime < startTime + MINIMUM_DELAY_NS) {
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(startTime + MINIMUM_DELAY_NS - endTime, TimeUnit.NANOSECONDS));
                }
            }
        } catch (InterruptedException e) {
            LOG.info("DeviceDiscoveryRequester thread interrupted");
        }
    }
}
