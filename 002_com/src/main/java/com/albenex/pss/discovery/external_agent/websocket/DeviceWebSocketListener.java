/*
 * Callbacks that DeviceWebSocket invokes for parsed device responses and raw binary frames.
 */
package com.albenex.pss.discovery.external_agent.websocket;

public interface DeviceWebSocketListener {
	void onDeviceResponse(DeviceResponse response);
	void onBinary(byte[] payload, int offset, int len);
}
