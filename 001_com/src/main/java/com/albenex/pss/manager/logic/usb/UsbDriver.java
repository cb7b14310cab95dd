/*
 * Runs one external USB driver executable as a daemon, and only while a start has been requested
 * and the VDS web server reports ready. start and stop set the request flag, and a VDS listener
 * tracks readiness. Both paths go through one synchronized method that starts or stops the daemon.
 * The command line is built from the device server, the comms server and the web server's private
 * endpoint port, so setVdsServer must have been called before a start can succeed.
 */
package com.albenex.pss.manager.logic.usb;

import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.rfid.UsbDeviceServer;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.process.DaemonProcess;
import com.albenex.pss.util.process.ProcessCommand;

import java.io.IOException;

public class UsbDriver extends DaemonProcess {
    @SuppressWarnings("unused")
    private static final boolean DEBUG_FORCE_USB_IPV6 = false;
    @SuppressWarnings({ "unused", "FieldCanBeLocal" })
    private static final boolean DEBUG_DUMP_FRAMES = false;

    private String processName;
    private WebServerController webServerController;
    private UsbDeviceServer usbDeviceServer;
    private CommsServer commsServer;
    private Discovery discovery;

    private String multiId;

    /**
     * The daemon may run only while both of these flags are true.
     */
    private boolean startRequested;
    private boolean vdsServerReady;

    private VdsListener vdsListener = new VdsListener() {
        @Override
        public void vdsStatusUpdated(VdsStatus status, VdsFailWarning fail) {
            // Only server-state statuses count. Any server state other than SERVER_READY marks the
            // server not ready and stops the daemon.
            if (status.isServerState()) {
                vdsServerReady = status == VdsStatus.SERVER_READY;
                startStopDaemon();
            }
        }

        @Override
        public void vdsShutdown() {
        }
    };

    public UsbDriver(String processName, UsbDeviceServer usbDeviceServer, CommsServer commsServer, String multiId) {
        super("UsbDriver-" + processName, true);
        this.processName = processName;
        this.usbDeviceServer = usbDeviceServer;
        this.commsServer = commsServer;
        this.multiId = multiId;
    }

    @Override
    public String toString() {
        return processName;
    }

    public void start() {
        startRequested = true;
        startStopDaemon();
    }

    public void stop() {
        startRequested = false;
        startStopDaemon();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Removing the listener keeps later VDS status changes from starting the daemon again
        // after shutdown.
        if (webServerController != null)
            webServerController.removeListener(vdsListener);
    }

    public void setVdsServer(WebServerController webServerController) {
        this.webServerController = webServerController;
        // Readiness is learned only from later status updates. Until one reports SERVER_READY,
        // start() still ends in stopDaemon.
        webServerController.addListener(vdsListener);
    }

    public void setDiscovery(Discovery discovery) {
        this.discovery = discovery;
    }

    /**
     * Synchronized so that calls from start, stop and VDS status callbacks are applied one at a
     * time against both flags.
     */
    private synchronized void startStopDaemon() {
        if (startRequested && vdsServerReady) {
            startDaemon();
        } else {
            stopDaemon();
        }
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    protected ProcessCommand getStartCommand() throws IOException {
        // The start fails with an IOException unless a controller is set, has finished starting
        // up, and reports a positive private endpoint port.
        if (webServerController == null || !webServerController.isStartupComplete())
            throw new IOException("Cannot start USB driver: VDS server not ready");
        int agentPort;
        if ((agentPort = webServerController.getPrivateEndpointListenPort()) <= 0) {
            throw new IOException("Cannot start USB driver: tunnel list port not ready");
        }

        ProcessCommand cmd = ProcessCommand.withArgs(
                OsUtil.getExternalAppPath(processName),
                "--stop-on-input",
                "--spawn",
                "--svc-dev-mgr", usbDeviceServer.getProtocol(), usbDeviceServer.getHost(),
                Integer.toString(usbDeviceServer.getPort()),
                "--httpd", "ipv4", "127.0.0.1", "0",
                "--httpc-svc", commsServer.getProtocol(), commsServer.getHost(), Integer.toString(commsServer.getPort()));

        // Repeats the comms server's protocol, host and port for the agent connection server, but
        // only when the comms server enables that server.
        if (commsServer.isAgentConnectionServerEnabled())
            cmd.add("--agent-connection-server", commsServer.getProtocol(), commsServer.getHost(),
                    Integer.toString(commsServer.getPort()));

        // Points the driver at the web server's private endpoint port on the IPv4 loopback
        // address.
        cmd.add("--agent-server", "ipv4", "127.0.0.1",
                Integer.toString(agentPort));

        // multiId is non-null only when UsbDrivers runs several drivers, and only then is --multi
        // added.
        if (multiId != null)
            cmd.add("--multi", multiId);
        return cmd;
    }

    @Override
    protected void processExited() {
        // The exit is reported to discovery only in multi-driver mode, keyed by this driver's
        // multiId.
        if (this.discovery != null && this.multiId != null)
            this.discovery.usbDriverProcessExited(this.multiId);
    }

}
