package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.i18n.UiBundle;

import java.util.ArrayList;

/**
 * Switches an operator's stream between the streams of the devices assigned to
 * the operator, preferring a device whose stream is available.
 * 
 * For each operator, one of these controllers is created. If no devices are
 * assigned to the operator, the 'operator not assigned' blue screen is shown.
 */

public class OperatorAvStreamController {
	private LiveStreamManager streamManager;
	private SecurableAvStreamSwitch switchStream;
	private ArrayList<DeviceAvStreamController> devices = new ArrayList<>();
	private DeviceAvStreamController device;
	private long operatorId;

	public OperatorAvStreamController(LiveStreamManager streamManager,
			long operatorId) {
		this.streamManager = streamManager;
		switchStream = new SecurableAvStreamSwitch(streamManager, "operator " + operatorId,
				null, operatorId);
		this.operatorId = operatorId;
		setUnassigned();
	}

	public long getOperatorId() {
		return operatorId;
	}

	public SecurableAvStreamSwitch getStream() {
		return switchStream;
	}
	
	/**
	 * Switches to the new device only if no device is selected yet, or if the current one has no
	 * stream and the new one does; otherwise the current source stays.
	 */
	public void addDevice(DeviceAvStreamController device) {
		devices.add(device);
		if (this.device == null || (!this.device.isStreamAvailable()
				&& device.isStreamAvailable())) {
			this.device = device;
			switchStream.setSource(device.getStream());
		}
	}
	
	public void removeDevice(DeviceAvStreamController device) {
		devices.remove(device);

		// A new device is chosen only when the removed device was the selected one. A device with
		// a stream is preferred, then the first remaining device; with none left, the blue screen
		// is shown.
		if (this.device == device) {
			this.device = null;
			
			if (!devices.isEmpty()) {
				/* find device with stream */
				for (DeviceAvStreamController d : devices) {
					if (d.isStreamAvailable()) {
						this.device = d;
						break;
					}
				}
				if (this.device == null) {
					this.device = devices.get(0);
				}
			}
			
			if (this.device == null) {
				setUnassigned();
			} else {
				switchStream.setSource(this.device.getStream());
			}
		}
	}
	
	/**
	 * A device that starts streaming always takes over, even from another device that is also
	 * streaming.
	 */
	public void deviceStartedStreaming(DeviceAvStreamController device) {
		if (this.device != device) {
			this.device = device;
			switchStream.setSource(device.getStream());
		}
	}
	
	private void setUnassigned() {
		switchStream.setSource(streamManager.getBlueScreen(
				UiBundle.Key.StreamOperatorNotAssigned));
	}
	
	@Override
	public String toString() {
		return "operator " + operatorId;
	}
}
