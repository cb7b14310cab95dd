/*
 * Answers one received discovery request by parsing its key=value fields and sending zero or more
 * UDP replies back to the request's source address over the shared socket. run validates the text
 * header and builds a DiscoveryRequest. It sends one reply per device while the dock controller is
 * unconfigured, then, for protocol version 3 or later, a reply describing the dock controller
 * itself. Send failures are logged and skipped, and any other failure is logged and ends handling
 * of that packet.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.DiscoveryResponseBuilder;
import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import com.albenex.pss.discovery.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

public class DiscoveryRequestHandler implements Runnable {
    /**
     * Parsed fields of a request; a field stays null if its key is absent.
     */
    public class DiscoveryRequest {
        public Integer version;
        public String seqNum;

        /**
         * Splits on commas, then splits each pair on '='. Pairs that do not yield exactly two
         * parts are skipped, which drops the leading hello token, entries like 'k=' and values
         * that contain '='. For 'ALBENEX-PSS-HELLO,v=3,n=7' this gives version 3 and seqNum "7"; a
         * repeated key keeps its last value.
         */
        public DiscoveryRequest(String req) {
            String[] pairs = req.split(",");
            for (String pair : pairs) {
                String[] kv = pair.split("=");
                if (kv.length != 2) {
                    continue;
                }

                String k = kv[0];
                String v = kv[1];

                switch (k) {
                    case "v":
                        try {
                            version = Integer.parseInt(v);
                        } catch (NumberFormatException e) {
                            version = null;
                            LOG.warn("Failed to parse discovery request version (have '" + v + "')", e);
                        }
                        break;

                    case "n":
                        try {
                            // The sequence number is kept as text exactly as received.
                            seqNum = v;
                        } catch (NumberFormatException e) {
                            seqNum = null;
                            LOG.warn("Failed to parse discovery request sequence number (have '" + v + "')", e);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private static final String REQUEST_PREFIX = "ALBENEX-PSS-HELLO,v=";
    private static Logger LOG = Log.makeLog();

    private IntelligentChargerBase dockController;
    private DeviceManager deviceManager;

    private DatagramSocket socket;
    /**
     * The request packet; its source address is the destination of every reply.
     */
    private DatagramPacket recvPacket;

    public DiscoveryRequestHandler(IntelligentChargerBase dockController, DatagramSocket socket, DatagramPacket recvPacket) {
        this.dockController = dockController;
        this.deviceManager = this.dockController.getDeviceManager();
        this.socket = socket;
        this.recvPacket = recvPacket;
    }

    /**
     * Each device decides from the request whether to answer, and a null builder means no reply
     * for that device. A failed send is logged, and the remaining devices are still answered.
     */
    private void sendDeviceResponses(DiscoveryRequest req) {
        for (PssDevice device : deviceManager.getPssDevices()) {
            DiscoveryResponseBuilder response = device.getDiscoveryResponse(req);
            if (response == null) {
                continue;
            }

            response.append("icbMac", dockController.getDid());
            byte[] data = response.getBytes();

            try {
                socket.send(new DatagramPacket(data, data.length, recvPacket.getSocketAddress()));
            } catch (IOException e) {
                LOG.error("IOException sending discovery response", e);
            }
        }
    }

    /**
     * Builds one reply about the dock controller. The identity fields are always included and
     * imgUuid only when present. Once the controller is configured, static network settings and
     * agent settings are added, each only when its configuration section exists.
     */
    private void sendIcbResponse() {
        DiscoveryResponseBuilder response = new DiscoveryResponseBuilder(dockController.getDid())
                .append("hw", dockController.getHardwareRevision())
                .append("svnUrlTail", dockController.getSvnUrlTail())
                .append("svnRevision", dockController.getSvnRevision())
                .append("id", dockController.getShortId())
                .append("serial", dockController.getSerialNumber())
                .append("dcMode", dockController.getMode())
                .append("nwType", dockController.getNetworkType());

        if (dockController.getImgUuid() != null) {
            response.append("imgUuid", dockController.getImgUuid());
        }

        if (dockController.isConfigured()) {
            DockControllerConfiguration config = dockController.getConfig();
            StaticNetworkOptions networkOptions = config.getStaticNetworkOptions();
            AgentConfiguration agentOptions = config.getAgentConfiguration();

            if (networkOptions != null) {
                response
                        .append("staticIp", networkOptions.getIp())
                        .append("netmask", networkOptions.getNetmask())
                        .append("gateway", networkOptions.getGateway())
                        .append("primaryDns", networkOptions.getPrimaryDns())
                        .append("secondaryDns", networkOptions.getSecondaryDns());
            }

            if (agentOptions != null) {
                response
                        .append("agentId", dockController.getAgentId())
                        .append("apiHost", agentOptions.getApiHost())
                        .append("apiPort", agentOptions.getApiPort().intValue())
                        .append("apiSsl", agentOptions.getApiSsl() ? "y" : "n")
                        .append("apiKey", agentOptions.getApiKey());
            }
        }

        byte[] data = response.getBytes();

        try {
            socket.send(new DatagramPacket(data, data.length, recvPacket.getSocketAddress()));
        } catch (IOException e) {
            LOG.error("IOException sending discovery response", e);
        }
    }

    @Override
    public void run() {
        String request = StringUtil.fromUtf8(recvPacket.getData(), 0, recvPacket.getLength());

        // Requires the exact prefix and at least three characters after it, so
        // 'ALBENEX-PSS-HELLO,v=3' alone is ignored while 'ALBENEX-PSS-HELLO,v=3,n=0' is handled.
        if (request == null || !request.startsWith(REQUEST_PREFIX) || request.length() < (REQUEST_PREFIX.length() + 3)) {
            // Not interested in broadcasts with invalid headers
            return;
        }

        try {
            DiscoveryRequest req = new DiscoveryRequest(request);

            // Device replies are only sent while the dock controller is unconfigured; the
            // controller reply below does not depend on this.
            if (!dockController.isConfigured()) {
                sendDeviceResponses(req);
            }

            // If the version was missing or unparseable it is null here. Unboxing it then throws
            // NullPointerException, which the Throwable handler logs as an unexpected error. No
            // controller reply is sent, though device replies above may already have gone out.
            if (req.version >= 3) {
                sendIcbResponse();
            }
        } catch (IllegalArgumentException e) {
            LOG.error("Failed to parse discovery request");
        } catch (Throwable e) {
            LOG.error("Unexpected error", e);
        }
    }
}
