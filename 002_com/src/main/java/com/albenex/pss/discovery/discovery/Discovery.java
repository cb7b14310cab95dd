/*
 * Sends numbered hello requests and routes each parsed reply to the callback registered for its
 * sequence number. sendRequest stores the callback in a synchronized map before the datagram goes
 * out, and run receives replies on the discovery server port and dispatches them through the
 * executor. The dispatch removes the callback, so each callback is invoked at most once. Calling
 * stop sets a flag and closes the socket, which makes the blocked receive fail and lets the loop
 * exit.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.DiscoveryResponse;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.ThreadUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class Discovery implements Runnable {
    private static Logger LOG = Log.makeLog();

    private Executor executor;

    private DatagramSocket socket;

    /**
     * Pending callbacks keyed by sequence number; written by sendRequest callers and read on
     * executor threads.
     */
    private Map<Long, Discovery.OnDiscoveryResponse> requests = Collections.synchronizedMap(new HashMap<Long, Discovery.OnDiscoveryResponse>());

    private AtomicLong sequenceNumber = new AtomicLong();
    private AtomicBoolean stopRequested = new AtomicBoolean();

    public interface OnDiscoveryResponse {
        void onDiscoveryResponse(DiscoveryResponse resp);
    }

    public Discovery(Executor executor) throws SocketException {
        this.executor = executor;
        this.socket = new DatagramSocket(IntelligentChargerBase.DISCOVERY_SERVER_PORT);
    }

    public void sendRequest(InetAddress address, OnDiscoveryResponse onDiscoveryResponse) throws IOException {
        long seqNumber = sequenceNumber.getAndIncrement();
        byte[] buffer = StringUtil.toUtf8("ALBENEX-PSS-HELLO,v=3,n=" + seqNumber);
        // Registered before sending so that a reply arriving immediately still finds its callback.
        requests.put(seqNumber, onDiscoveryResponse);
        socket.send(new DatagramPacket(buffer, buffer.length, address, IntelligentChargerBase.DISCOVERY_CLIENT_PORT));
    }

    public void stop() {
        stopRequested.set(true);
        socket.close();
    }

    @Override
    public void run() {
        LOG.info("Starting Discovery UDP@9010");

        while (!stopRequested.get()) {
            // A fresh 1024-byte buffer for each packet; a longer datagram is truncated to 1024
            // bytes.
            DatagramPacket rp = new DatagramPacket(new byte[1024], 1024);

            try {
                socket.receive(rp);

                final DiscoveryResponse response = DiscoveryResponse.parse(new String(rp.getData(), 0, rp.getLength(),
                        "UTF-8"), rp.getAddress().toString());
                // Packets that do not parse as a discovery response are ignored.
                if (response == null) continue;

                executor.execute(new ThreadUtil.NamedRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // A reply with no pending entry, such as a second reply for the same
                        // sequence number, finds null here and is dropped.
                        Discovery.OnDiscoveryResponse callback = requests.remove(response.reqN);
                        if (callback != null) {
                            callback.onDiscoveryResponse(response);
                        }
                    }
                } , "dis-rsp-" + response.did, true));
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
            } catch (IOException e) {
                // After stop closes the socket, receive throws here, and the loop condition then
                // sees the stop flag.
                e.printStackTrace();
            }
        }
    }
}
