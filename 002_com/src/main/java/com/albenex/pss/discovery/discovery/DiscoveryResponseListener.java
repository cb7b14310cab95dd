/*
 * Receives UDP packets on the discovery server port and passes each one to a
 * DiscoveryResponseHandler on the thread pool, so the receive loop never waits for processing. The
 * socket is created unbound, given 100 KiB send and receive buffers, and then bound. An
 * IOException ends the loop and shuts down the pool.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.DeviceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Responsible for listening for discovery responses on the discovery port
 */
public class DiscoveryResponseListener implements Runnable {
    private static Logger LOG = Log.makeLog();

    private DeviceManager deviceManager;

    private DatagramSocket sock;
    private ExecutorService threadPool;

    /**
     * Datagrams longer than this are truncated on receive.
     */
    private static final int MAX_MESSAGE_SIZE = 1024;
    private static final int SOCKET_BUFFER_SIZE = 100 * 1024;

    public DiscoveryResponseListener(DeviceManager deviceManager, ExecutorService threadPool) throws SocketException {
        this.deviceManager = deviceManager;
        this.threadPool = threadPool;
        // Created unbound so the buffer sizes are set before the port is bound.
        this.sock = new DatagramSocket(null);
        this.sock.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
        this.sock.setSendBufferSize(SOCKET_BUFFER_SIZE);
        this.sock.bind(new InetSocketAddress(IntelligentChargerBase.DISCOVERY_SERVER_PORT));
    }

    @Override
    public void run() {
        try {
            LOG.info("Started listening on UDP port 9010");

            while (true) {
                // A fresh buffer for each packet, since the handler may read it after the next
                // receive has started.
                byte[] buf = new byte[MAX_MESSAGE_SIZE];
                DatagramPacket recvPkt = new DatagramPacket(buf, buf.length);

                sock.receive(recvPkt);
                threadPool.submit(new DiscoveryResponseHandler(this.deviceManager, recvPkt));
            }
        } catch (IOException e) {
            LOG.error("IO exception caught", e);
            threadPool.shutdown();
        }
    }

    /**
     * Exposes the bound socket so callers can use the same port outside this loop.
     */
    public DatagramSocket getSocket() {
        return sock;
    }
}
