/*
 * Publishes a DeviceIoPortImpl as a JAX-WS endpoint at a fixed HTTP address, keeps the process
 * alive for five minutes, then ends the JVM.
 */
package org.onvif.ver10.deviceio.wsdl;

import com.albenex.pss.onvif.nvt.DeviceIoPortImpl;

import jakarta.xml.ws.Endpoint;

public class DeviceIOPort_DeviceIoPort_Server {

    protected DeviceIOPort_DeviceIoPort_Server() throws Exception {
        System.out.println("Starting Server");
        Object implementor = new DeviceIoPortImpl(null);
        String address = "http://ip/onvif/device_io_service";
        Endpoint.publish(address, implementor);
    }

    public static void main(String[] args) throws Exception {
        new DeviceIOPort_DeviceIoPort_Server();
        System.out.println("Server ready...");

        // Wait 5 min
        Thread.sleep(5 * 60 * 1000);
        System.out.println("Server exiting");
        // System.exit stops the JVM, and with it the endpoint published in the constructor.
        System.exit(0);
    }
}
