package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamSwitch;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * Extension of AvStreamSwitch which keeps track of what device and operator are
 * associated with a stream. Where the source is itself a SecurableAvStreamSwitch
 * (a chain of connected SecurableAvStreamSwitches), the device and operator are
 * looked up along the chain.
 */
public class SecurableAvStreamSwitch extends AvStreamSwitch
implements AvStreamWithDeviceAndOperator {
	private LiveStreamManager streamManager;
	private DeviceController fixedDevice;
	private Long fixedOperatorId;
	
	public SecurableAvStreamSwitch(LiveStreamManager streamManager,
			String name, DeviceController fixedDevice, Long fixedOperatorId) {
		super(name);
		this.streamManager = streamManager;
		this.fixedDevice = fixedDevice;
		this.fixedOperatorId = fixedOperatorId;
	}

	/**
	 * A fixed device takes priority; otherwise the lookup follows the chain of source switches. It
	 * returns null when the chain ends at a stream that is not a SecurableAvStreamSwitch.
	 */
	@Override
	public DeviceController getDevice() {
		if (fixedDevice != null) {
			return fixedDevice;
		}
		AvStream src = getSource();
		if (src instanceof SecurableAvStreamSwitch) {
			return ((SecurableAvStreamSwitch)src).getDevice();
		}
		return null;
	}

	/**
	 * The operator is resolved in this order: fixed operator id, then the fixed device's assigned
	 * operator, then the source switch in the chain.
	 */
	@Override
	public PssUserOrGroup getOperator() {
		if (fixedOperatorId != null) {
			return streamManager.resolveOperator(fixedOperatorId);
		}
		if (fixedDevice != null) {
			return streamManager.resolveOperator(fixedDevice.getAssignedOperator());
		}
		AvStream src = getSource();
		if (src instanceof SecurableAvStreamSwitch) {
			return ((SecurableAvStreamSwitch)src).getOperator();
		}
		return null;
	}

	@Override
	public boolean isRealLiveStream() {
		AvStream target = getTarget();
		return target != null && !LiveStreamManager.isBlueScreen(target);
	}
}
