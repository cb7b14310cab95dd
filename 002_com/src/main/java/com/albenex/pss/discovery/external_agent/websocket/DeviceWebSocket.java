/*
 * Serves as the server end of one device's websocket. Commands go out as JSON text, and incoming
 * text is split by its top-level keys into device registration or responses for listeners. Binary
 * frames go straight to the listeners. A "device" message wraps this socket in a controller and
 * adds it to the device manager, and a close or an error later removes it by path. suspend and
 * resume pause and restart reading through Jetty's suspend token.
 */
package com.albenex.pss.discovery.external_agent.websocket;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.WebSocketDeviceController;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.SuspendToken;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class DeviceWebSocket extends WebSocketAdapter {
	private static Gson gson = new GsonBuilder().create();
	private static Logger LOG = Log.makeLog();
	private DeviceManager deviceManager;
	private ScheduledExecutorService executor;
	private Device device;
	private SuspendToken suspendToken;
	/**
	 * Called in the order they were added, for every response and binary frame.
	 */
	private List<DeviceWebSocketListener> listeners = new ArrayList<>();

	public DeviceWebSocket(DeviceManager deviceManager, ScheduledExecutorService executor) {
		this.deviceManager = deviceManager;
		this.executor = executor;
	}

	public void addListener(DeviceWebSocketListener listener) {
		listeners.add(listener);
	}
	
	public void sendCommand(DeviceCommand command) throws IOException {
		getRemote().sendString(gson.toJson(command));
	}
	
	/**
	 * The token is kept so resume can restart reading later.
	 */
	public void suspend() {
		suspendToken = getSession().suspend();
	}

	public void resume() {
		if (suspendToken != null) {
			suspendToken.resume();
			// Cleared so that a repeated resume does nothing.
			suspendToken = null;
		}
	}

	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int len) {
		for(DeviceWebSocketListener listener : listeners) {
			listener.onBinary(payload, offset, len);
		}
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		super.onWebSocketClose(statusCode, reason);
		LOG.info("websocket closed: " + reason + "(" + statusCode + ")");
		deviceRemoved();
	}

	@Override
	public void onWebSocketConnect(Session session) {
		super.onWebSocketConnect(session);
		LOG.trace("websocket connected");
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		// Errors remove the device just as a close does.
		LOG.error(cause);
		deviceRemoved();
	}

	@Override
	public void onWebSocketText(String message) {
		// The message must be a JSON object. Malformed JSON or a non-object throws here.
		JsonObject object = new JsonParser().parse(message.trim()).getAsJsonObject();
		
		//TODO: not a fan of this - keys are always at the top level of the json.
		for(Map.Entry<String, JsonElement> entry: object.entrySet()) {
			switch(entry.getKey()) {
			case "deviceResponse":
				DeviceResponse response = gson.fromJson(entry.getValue(), DeviceResponse.class);
				LOG.trace("websocket: response received");
				for(DeviceWebSocketListener listener : listeners) {
					listener.onDeviceResponse(response);
				}
				break;
			case "device":
				LOG.trace("websocket: new device");
				// Kept so deviceRemoved can remove this device by its path when the socket closes
				// or fails.
				device = gson.fromJson(entry.getValue(), Device.class);
				deviceManager.addDevice(new WebSocketDeviceController(device, this, executor));
				break;
			}
		}
	}

	private void deviceRemoved() {
		LOG.trace("websocket: device removed");
		// Null if the socket ends before any "device" message arrives, so there is nothing to
		// remove.
		if (device != null) {
			deviceManager.removeDevice(device.getPath());
		}
	}
}
