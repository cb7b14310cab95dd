/*
 * main publishes a DevicePortImpl, built with a null argument, as a JAX-WS endpoint at a fixed
 * address, then ends the JVM after a timed wait.
 */
package org.onvif.ver10.device.wsdl;

import com.albenex.pss.onvif.nvt.DevicePortImpl;

import jakarta.xml.ws.Endpoint;

public class Device_DevicePort_Server {

	protected Device_DevicePort_Server() throws Exception {
		System.out.println("Starting Server");
		Object implementor = new DevicePortImpl(null);
		String address = "http://ip/onvif/device_service";
		Endpoint.publish(address, implementor);
	}

	public static void main(String args[]) throws Exception {
		new Device_DevicePort_Server();
		System.out.println("Server ready...");

		// 5 * 60 * 1000 = 300,000 ms, so the endpoint serves for five minutes before System.exit
		// ends the process.
		Thread.sleep(5 * 60 * 1000);
		System.out.println("Server exiting");
		System.exit(0);
	}
}
