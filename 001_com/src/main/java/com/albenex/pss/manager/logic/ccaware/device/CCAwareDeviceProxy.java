/*
 * Outbound calls to one device's CCAware link: state changes, removal, and the outcome of stream
 * requests for a given camera.
 */
package com.albenex.pss.manager.logic.ccaware.device;

public interface CCAwareDeviceProxy {
	void deviceStateChanged();
	void deviceGone();
	
	void sdpOffer(String cameraId, String offer);
	void streamInitiated(String cameraId);
	void streamError(String cameraId);
	void streamStopped(String cameraId);
}
