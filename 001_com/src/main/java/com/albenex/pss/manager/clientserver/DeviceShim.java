/*
 * Serializable handle for a device that holds its did and display id, built either from a
 * controller or from a device model. Equality and hashing use did, while sorting uses displayId.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.Device;

import java.io.Serializable;

public class DeviceShim implements Serializable, Comparable<DeviceShim> {

	private static final long serialVersionUID = 6607706063632556793L;

	private final String did;
	private final String displayId;

	/**
	 * The assert only runs when assertions are enabled. did must still be non-null, because
	 * hashCode and equals dereference it.
	 */
	private DeviceShim(String did, String displayId) {
		assert did != null;
		this.did = did;
		this.displayId = displayId;
	}

	public static DeviceShim createFromController(DeviceController controller) {
		return new DeviceShim(controller.getDid(), controller.getDisplayId());
	}

	/**
	 * The device's long id becomes did; the connected argument is not stored.
	 */
	public static DeviceShim createFromDevice(Device device, boolean connected) {
		return new DeviceShim(device.getLongId(), device.getDisplayId());
	}

	@Override
	public String toString() {
		return String.format("DeviceShim[%s]", getDisplayId());
	}

	@Override
	public int compareTo(DeviceShim other) {
		// Orders by displayId, so it can return 0 for two shims that equals treats as different
		// because their dids differ.
		return displayId.compareTo(other.displayId);
	}

	public String getDid() {
		return did;
	}

	public String getDisplayId() {
		return displayId;
	}

	@Override
	public int hashCode() {
		return did.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		return ((other instanceof DeviceShim)
				&& ((DeviceShim) other).did.equals(did));
	}
}
