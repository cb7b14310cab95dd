/*
 * Upgrades HTTP requests to device websockets. It sets the size and timeout limits on the factory
 * policy and installs the creator that builds one socket per connection.
 */
package com.albenex.pss.discovery.external_agent.websocket;

import com.albenex.pss.discovery.device.DeviceManager;

import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class DeviceWebSocketServlet extends WebSocketServlet {
	private static final int MAX_MESSAGE_SIZE = 600000;
	private DeviceManager deviceManager;
	private ScheduledExecutorService executor;

	public DeviceWebSocketServlet(DeviceManager deviceManager, ScheduledExecutorService executor) {
		this.deviceManager = deviceManager;
		this.executor = executor;
	}

	@Override
	public void configure(WebSocketServletFactory factory) {
		WebSocketPolicy policy = factory.getPolicy();
		// Long.MAX_VALUE means idle connections are in practice never timed out.
		policy.setIdleTimeout(Long.MAX_VALUE);
		policy.setMaxBinaryMessageSize(MAX_MESSAGE_SIZE);
		policy.setMaxTextMessageSize(MAX_MESSAGE_SIZE);
		factory.setCreator(new DeviceWebSocketCreator(deviceManager, executor));
	}

}
