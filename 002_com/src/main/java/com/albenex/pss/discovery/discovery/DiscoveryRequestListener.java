/*
 * Listens for discovery requests on the discovery client port and treats each arrival as a sign of
 * life. For every packet it lights the discovery LED and re-arms a 10-second task that turns the
 * LED off. It also re-arms a 120-second task that reboots the dock controller, renews a watchdog
 * kick, and hands the packet to a DiscoveryRequestHandler on the executor, which replies over the
 * same socket. The reboot countdown starts in the constructor, so the controller reboots if no
 * request arrives within 120 seconds of creation.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.Watchdog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DiscoveryRequestListener implements Runnable {
    private static Logger LOG = Log.makeLog();

    private static final long DISCOVERY_TIMEOUT_SECS = 10;

    private DatagramSocket sock;
    private ScheduledExecutorService executor;
    private Watchdog watchdog;
    private IntelligentChargerBase dockController;
    private LedController ledController;
    private Future<?> ledTask;
    private Future<?> rebootTask;

    public DiscoveryRequestListener(IntelligentChargerBase dockController, ScheduledExecutorService executor,
            Watchdog watchdog, LedController ledController) throws SocketException {
        this.sock = new DatagramSocket(IntelligentChargerBase.DISCOVERY_CLIENT_PORT);
        this.executor = executor;
        this.watchdog = watchdog;
        this.dockController = dockController;
        this.ledController = ledController;
        // Field initializers run before this constructor body, so doReboot is already assigned
        // when the first countdown is scheduled.
        kickRebootTimeout();
    }

    private Runnable doLedTimeout = new Runnable() {
        @Override
        public void run() {
            ledController.setDiscovery(false);
        }
    };

    private Runnable doReboot = new Runnable() {
        @Override
        public void run() {
            LOG.info(String.format("No discovery messages received for %s seconds, rebooting.", 120));
            dockController.reboot();
        }
    };

    private void kickLedTimeout() {
        this.ledController.setDiscovery(true);

        if (this.ledTask != null) {
            // The pending task is cancelled before a new one is scheduled, so only the most recent
            // packet's 10-second window can turn the LED off.
            this.ledTask.cancel(true);
        }

        this.ledTask = this.executor.schedule(doLedTimeout, DISCOVERY_TIMEOUT_SECS, TimeUnit.SECONDS);
    }

    private void kickRebootTimeout() {
        if (this.rebootTask != null) {
            this.rebootTask.cancel(true);
        }
        this.watchdog.kickPeriodically("discovery", 180L);
        // Because the pending reboot is cancelled above, the controller reboots only after 120
        // seconds with no packet at all.
        this.rebootTask = this.executor.schedule(doReboot, 120L, TimeUnit.SECONDS);
    }

    private void discoveryPacketReceived(DatagramPacket pkt) {
        kickLedTimeout();
        kickRebootTimeout();
        executor.submit(new DiscoveryRequestHandler(dockController, sock, pkt));
    }

    @Override
    public void run() {
        while (true) {
            try {
                LOG.info("Started listening on UDP port 9009");

                while (true) {
                    // A new buffer for each packet, because the packet is processed on another
                    // thread and must not be overwritten by the next receive.
                    byte[] buf = new byte[16384];
                    DatagramPacket recvPkt = new DatagramPacket(buf, buf.length);

                    sock.receive(recvPkt);
                    discoveryPacketReceived(recvPkt);
                }
            } catch (IOException e) {
                LOG.error("IO exception caught", e);
                // Any socket error ends the listener and shuts down the executor it shares with
                // the LED and reboot timers.
                executor.shutdown();
                break;
            }
        }
    }
}
