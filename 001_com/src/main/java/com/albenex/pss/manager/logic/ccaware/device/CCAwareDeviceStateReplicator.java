/*
 * Mirrors the set of reportable devices to CCAware by keeping one DeviceProxy per device
 * controller in a concurrent map. start registers a server listener and then runs every current
 * device through deviceUpdated; each later update either creates or refreshes a proxy, or removes
 * it once the device stops qualifying. Each DeviceProxy owns the outbound CCAwareDeviceProxy made
 * by the factory and is also that proxy's listener, turning incoming stream requests into WebRTC
 * calls on the device and reporting results back when the futures complete. shutdown unregisters
 * the listener, tells every proxy its device is gone, and clears the map.
 */
package com.albenex.pss.manager.logic.ccaware.device;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamingRequestDataAdto;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceStreamAvailability;
import com.albenex.pss.manager.logic.device.WebRtcStreamInitiator;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class CCAwareDeviceStateReplicator {
	private static final Log LOG = Log.makeLog();
	
	private final Logic logic;
	private final CCAwareDeviceProxyFactory proxyFactory;

	private final Listener listener;
	/**
	 * Keyed by controller, with one proxy for each device currently being reported.
	 */
	private final ConcurrentHashMap<DeviceController, DeviceProxy> devices = new ConcurrentHashMap<>();
	
	public CCAwareDeviceStateReplicator(Logic logic, CCAwareDeviceProxyFactory proxyFactory) {
		this.logic = logic;
		this.proxyFactory = proxyFactory;
		this.listener = new Listener();
	}

	public void start() {
		// The listener is registered before the initial sweep, so an update that arrives during
		// the sweep is still handled.
		logic.addServerListener(listener);
		
		for (DeviceController dc: logic.deviceLogic().getAllDevices()) {
			deviceUpdated(dc);
		}
	}
	
	public void shutdown() {
		// Removing the listener first keeps new updates from re-adding proxies while the map is
		// being emptied.
		logic.removeServerListener(listener);		
		devices.values().forEach(DeviceProxy::removed);
		devices.clear();
	}
	
	private void deviceUpdated(DeviceController dc) {
		if (shouldReportToAware(dc)) {
			// computeIfAbsent creates a proxy, and with it the factory's outbound proxy, only once
			// per controller; later calls only signal a state change.
			devices.computeIfAbsent(dc, device -> new DeviceProxy(device)).deviceUpdated();
		} else {
			// remove returns null for a device that was never reported, so deviceGone is sent only
			// for devices that had a proxy.
			DeviceProxy proxy = devices.remove(dc);
			if (proxy != null) {
				proxy.removed();
			}			
		}
	}

	/**
	 * A device qualifies only if it is connected, not docked, and has either a geo fix or WebRTC
	 * streaming; for example, a connected, undocked unit with no fix but WEBRTC availability is
	 * still reported.
	 */
	private boolean shouldReportToAware(DeviceController dc) {
		if (!dc.isConnected()) {
			return false;
		}
		
		if (dc.isDocked()) {
			return false;
		}
		
		return dc.getCurrentGeoFix() != null || dc.getStreamAvailability() == DeviceStreamAvailability.WEBRTC;
	}
	
	class DeviceProxy implements CCAwareDeviceProxyListener {
		private final DeviceController dc;
		private CCAwareDeviceProxy proxy;
		
		public DeviceProxy(DeviceController dc) {
			this.dc = dc;
			// Passes this object as the listener, so CCAware requests for this device come back
			// into the methods below.
			this.proxy = proxyFactory.createDeviceProxy(dc, this);
		}
		
		public void removed() {
			proxy.deviceGone();
		}
		
		public void deviceUpdated() {
			proxy.deviceStateChanged();
		}
		
		@Override
		public void stream(StreamingRequestDataAdto requestData) {
			LOG.info("%s stream offer request", this);

			WebRtcStreamInitiator webrtc = dc.getWebRtcStreamInitiator();
			if (webrtc != null && requestData != null) {
				CompletableFuture<String> futureOffer = webrtc.getSdpOffer(requestData.cameraId, requestData.micIds);
				if (futureOffer != null) {
					LOG.info("%s stream offer request initiated", this);
					
					futureOffer.thenAccept(offer -> {
						LOG.info("%s stream offer request got offer", this);
						proxy.sdpOffer(requestData.cameraId, offer);
					}).exceptionally(e -> {
						LOG.error(e, "%s stream offer request failed", this);
						proxy.streamError(requestData.cameraId);
						return null;
					});
					
					// Returning here keeps the immediate error path below from also firing.
					return;
				}
			}

			LOG.warn("%s stream request not initiated", this);

			proxy.streamError(requestData == null ? null : requestData.cameraId);
		}
		
		@Override
		public void presenceRequest() {
			LOG.info("%s presence request", this);
			proxy.deviceStateChanged();
		}

		@Override
		public void sdpAnswer(StreamingRequestDataAdto requestData) {
			if (handleInvalidRequestData(requestData, proxy, "stream start")) {
				return;
			}
			
			LOG.info("%s stream start request", this);

			WebRtcStreamInitiator webrtc = dc.getWebRtcStreamInitiator();
			if (webrtc != null) {
				CompletableFuture<Void> futureResult = webrtc.startStreaming(requestData.sdp, requestData.cameraId, requestData.micIds);
				if (futureResult != null) {
					LOG.info("%s stream start request initiated", this);
					
					futureResult.thenAccept(x -> {
						LOG.info("%s stream start request success", this);
						proxy.streamInitiated(requestData.cameraId);
					}).exceptionally(e -> {
						LOG.error(e, "%s stream start request failed", this);
						proxy.streamError(requestData.cameraId);
						return null;
					});
					
					return;
				}
			}

			LOG.warn("%s stream start request not handled", this);
			proxy.streamError(requestData.cameraId);
		}
		
		@Override
		public String toString() {
			// Used as the prefix of every log message, e.g. "proxy " followed by the value of
			// getDid.
			return "proxy " + dc.getDid();
		}
		
		@Override
		public void stopStream(StreamingRequestDataAdto requestData) {
			if (handleInvalidRequestData(requestData, proxy, "stream stop")) {
				return;
			}
			
			LOG.info("%s stream stop request", this);
			
			WebRtcStreamInitiator webrtc = dc.getWebRtcStreamInitiator();
			if (webrtc != null) {
				CompletableFuture<Void> futureResult = webrtc.stopStreaming(requestData.cameraId, requestData.micIds);
				if (futureResult != null) {
					LOG.info("%s stream stop request initiated", this);
					
					futureResult.handle((result, err) -> {
						LOG.info("%s stream stop request completed", this);
						proxy.streamStopped(requestData.cameraId);
						return null;
					});
					
					return;
				}
			}

			proxy.streamStopped(requestData.cameraId);
		}

		/**
		 * When the request data is missing, this logs, sends streamError(null) and returns true,
		 * so the caller can simply return.
		 */
		private boolean handleInvalidRequestData(StreamingRequestDataAdto requestData, CCAwareDeviceProxy proxy, String command) {
			if (requestData == null) {
				LOG.error("%s no request data in %s request", this, command);
				proxy.streamError(null);
				return true;
			}

			return false;
		}
	}
	
	/**
	 * Forwards each server device update to the replicator's deviceUpdated.
	 */
	class Listener implements PssServerListener.DeviceListener {
		@Override
		public void deviceUpdated(DeviceController controller) {
			CCAwareDeviceStateReplicator.this.deviceUpdated(controller);
		}
	}
}
