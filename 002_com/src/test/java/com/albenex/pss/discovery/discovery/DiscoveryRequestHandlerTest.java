/*
 * Runs DiscoveryRequestHandler against two loopback UDP sockets and reads what it sends back to
 * the requester. setUp gives a mocked dock controller fixed identity values and a real
 * DeviceManager. Each test may then register docked devices. request() runs one handler
 * synchronously on the test thread, and reply() waits for a single datagram, so the order of
 * datagrams can be asserted. The tests cover the unconfigured answer, requests that get no
 * datagram at all, and the configured answer.
 */
package com.albenex.pss.discovery.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The answer to the server's UDP discovery request while the dock is unconfigured: the records of
 * its docked devices, then its own record.
 */
class DiscoveryRequestHandlerTest {

    private DatagramSocket dock;
    private DatagramSocket server;
    private IntelligentChargerBase dockController;
    private DeviceManager deviceManager;

    @BeforeEach
    void setUp() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, so tests never clash on a fixed one.
        dock = new DatagramSocket(0, loopback);
        server = new DatagramSocket(0, loopback);
        // After two seconds receive throws SocketTimeoutException, which is how the tests assert
        // that nothing was sent.
        server.setSoTimeout(2000);
        deviceManager = new DeviceManager(Executors.newSingleThreadScheduledExecutor());
        // isConfigured is not stubbed here, so it returns false and the dock counts as
        // unconfigured unless a test stubs it.
        dockController = mock(IntelligentChargerBase.class);
        when(dockController.getDeviceManager()).thenReturn(deviceManager);
        when(dockController.getDid()).thenReturn("00:c0:d4:00:10:01");
        when(dockController.getHardwareRevision()).thenReturn("icb_e048");
        when(dockController.getSvnUrlTail()).thenReturn("trunk");
        when(dockController.getSvnRevision()).thenReturn(12);
        when(dockController.getShortId()).thenReturn("DC001001");
        when(dockController.getSerialNumber()).thenReturn("DC001001");
        when(dockController.getMode()).thenReturn("OPEN");
        when(dockController.getNetworkType()).thenReturn("DHCP");
    }

    @AfterEach
    void tearDown() {
        dock.close();
        server.close();
    }

    private void request(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The request packet carries the server socket's address as its source, and the handler's
        // answers arrive there.
        new DiscoveryRequestHandler(dockController, dock,
                new DatagramPacket(data, data.length, server.getLocalSocketAddress())).run();
    }

    private String reply() throws Exception {
        // A datagram longer than 2048 bytes would be cut to the buffer, so every expected record
        // must fit.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        server.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    void answersWithDockedDevicesThenItsOwnRecord() throws Exception {
        PssDevice device = new PssDevice("usb0", "pss", "00:c0:d4:07:12:34", 22, 80);
        deviceManager.updatePssDevices(List.of(device));
        // The stored response is the start of the device's record; the handler appends the rest.
        device.updateDiscoveryResponse("00:c0:d4:07:12:34,id=cam-1,hw=pss3");

        request("ALBENEX-PSS-HELLO,v=3,n=42");

        // Trace: the stored response, then httpPort=80 and sshPort=22 from the PssDevice, reqn=42
        // from n=42 in the request, and icbMac from the dock's getDid value.
        assertEquals("00:c0:d4:07:12:34,id=cam-1,hw=pss3,httpPort=80,sshPort=22,reqn=42,icbMac=00:c0:d4:00:10:01", reply());
        // The dock's own record comes second, with its fields in this fixed order.
        assertEquals("00:c0:d4:00:10:01,hw=icb_e048,svnUrlTail=trunk,svnRevision=12,id=DC001001,serial=DC001001,"
                + "dcMode=OPEN,nwType=DHCP", reply());
    }

    @Test
    void olderOrForeignRequestsGetNoDockRecord() throws Exception {
        // Version 2 is below the accepted 3, and the second request has another prefix; neither
        // gets a device record or a dock record.
        request("ALBENEX-PSS-HELLO,v=2,n=5");
        request("SOMEONE-ELSE,v=3,n=6");
        assertThrows(SocketTimeoutException.class, this::reply);
    }

    @Test
    void configuredDockAnswersWithItsAgentSettingsOnly() throws Exception {
        PssDevice device = new PssDevice("usb0", "pss", "00:c0:d4:07:12:34", 22, 80);
        deviceManager.updatePssDevices(List.of(device));
        device.updateDiscoveryResponse("00:c0:d4:07:12:34,id=cam-1");
        // Once the dock is configured, the answer switches to the agent-settings form.
        when(dockController.isConfigured()).thenReturn(true);
        when(dockController.getConfig()).thenReturn(new com.google.gson.Gson().fromJson(
                "{\"shortId\":\"dock-7\",\"agentConfiguration\":{\"apiHost\":\"127.0.0.1\",\"apiPort\":9080,"
                + "\"apiSsl\":true,\"apiKey\":\"key\",\"apiSecret\":\"secret\"}}",
                com.albenex.pss.discovery.DockControllerConfiguration.class));
        when(dockController.getAgentId()).thenReturn("dock_controller-00:c0:d4:00:10:01");

        request("ALBENEX-PSS-HELLO,v=3,n=7");

        String reply = reply();
        assertTrue(reply.startsWith("00:c0:d4:00:10:01,"), reply);
        // apiSsl true is written as "y", and apiSecret does not appear in the reply.
        assertTrue(reply.endsWith(",agentId=dock_controller-00:c0:d4:00:10:01,apiHost=127.0.0.1,apiPort=9080,apiSsl=y,apiKey=key"), reply);
        // No second datagram: a configured dock sends no device records.
        assertThrows(SocketTimeoutException.class, this::reply);
    }
}
