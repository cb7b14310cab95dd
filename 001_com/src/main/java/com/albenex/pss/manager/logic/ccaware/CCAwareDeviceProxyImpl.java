/*
 * Relays events of one device to CCAwareLogic: location changes, the device leaving, and stream
 * signalling for its cameras. It holds the two scheduled tasks started for the device so that
 * deviceGone can stop them. Send failures in the stream methods are only logged, with no retry.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.device.CCAwareDeviceProxy;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.concurrent.ScheduledFuture;

class CCAwareDeviceProxyImpl implements CCAwareDeviceProxy {
	private static final Log LOG = Log.makeLog();
	private final DeviceController dc;
	private final ScheduledFuture<?> cameraStatusFuture;
	private final ScheduledFuture<?> devicePresenceFuture;
	private final CCAwareLogic ccAwareLogic;
	/**
	 * Last geofix seen by deviceStateChanged; it starts null, so the first non-null fix counts as
	 * a change.
	 */
	GeoFixEntryAdto lastGeofix;

	public CCAwareDeviceProxyImpl(CCAwareLogic ccAwareLogic, DeviceController dc, ScheduledFuture<?> cameraStatusFuture, ScheduledFuture<?> devicePresenceFuture) {
		this.dc = dc;
		this.cameraStatusFuture = cameraStatusFuture;
		this.devicePresenceFuture = devicePresenceFuture;
		this.ccAwareLogic = ccAwareLogic;
	}

	@Override
	public void deviceStateChanged() {
		GeoFixEntryAdto currentGeofix = dc.getCurrentGeoFix();
		// Reports the location only when the fix differs from the last one seen, so repeated state
		// changes at the same place send nothing.
		if (!ObjectUtil.areEqual(lastGeofix, currentGeofix)) {
			ccAwareLogic.deviceLocation(dc);
		}
		this.lastGeofix = currentGeofix;
	}

	@Override
	public void deviceGone() {
		// cancel(true) also interrupts a camera status or presence run already in progress.
		cameraStatusFuture.cancel(true);
		devicePresenceFuture.cancel(true);
		ccAwareLogic.removeMessageListener(dc);
		ccAwareLogic.deviceNotPresent(dc);
		// After the device is reported absent, a last camera and microphone status built with
		// false is sent.
		ccAwareLogic.cameraStatusUpdate(dc, CCAwareLogic.buildCameraAdtos(dc, false), CCAwareLogic.buildMicAdtos(dc, false));
	}

	@Override
	public void sdpOffer(String cameraId, String offer) {
		ccAwareLogic.sendSdpOffer(dc, cameraId, offer, res -> {
			if (res.failed()) {
				// The cause may be null, in which case n/a is logged in its place.
				LOG.error("Problem sending sdp offer for device %s : %s", dc.getDid(), res.cause() != null ? res.cause().getMessage() : "n/a");
			}
		});
	}

	@Override
	public void streamInitiated(String cameraId) {
		ccAwareLogic.sendStreamInitiated(dc, cameraId, res -> {
			if (res.failed()) {
				LOG.error("Problem sending stream initiated for device %s : %s", dc.getDid(), res.cause() != null ? res.cause().getMessage() : "n/a");
			}
		});
	}

	@Override
	public void streamError(String cameraId) {
		ccAwareLogic.sendStreamError(dc, cameraId, res -> {
			if (res.failed()) {
				LOG.error("Problem sending stream error for device %s : %s", dc.getDid(), res.cause() != null ? res.cause().getMessage() : "n/a");
			}
		});
	}

	@Override
	public void streamStopped(String cameraId) {
		ccAwareLogic.sendStreamStopped(dc, cameraId, res -> {
			if (res.failed()) {
				LOG.error("Problem sending stream stopped for device %s : %s", dc.getDid(), res.cause() != null ? res.cause().getMessage() : "n/a");
			}
		});
	}
}
