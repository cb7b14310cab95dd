/*
 * Jetty calls createWebSocket for each upgrade request. It returns a new DeviceWebSocket for each
 * connection, and every one shares the device manager and executor given here. The request and
 * response are not used.
 */
package com.albenex.pss.discovery.external_agent.websocket;

import com.albenex.pss.discovery.device.DeviceManager;

import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class DeviceWebSocketCreator implements WebSocketCreator {
	private DeviceManager deviceManager;
	private ScheduledExecutorService executor;

	public DeviceWebSocketCreator(DeviceManager deviceManager, ScheduledExecutorService executor) {
		this.deviceManager = deviceManager;
		this.executor = executor;
	}

	@Override
	public Object createWebSocket(ServletUpgradeRequest request, ServletUpgradeResponse response) {
		// A new instance per connection, because each socket tracks its own device, suspend token
		// and listeners.
		return new DeviceWebSocket(deviceManager, executor);
	}

}
