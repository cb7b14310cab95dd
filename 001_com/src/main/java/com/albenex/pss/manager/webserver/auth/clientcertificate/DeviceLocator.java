/*
 * Treats a device client as existing when the device logic can find a controller for its
 * identifier.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.util.Log;

public class DeviceLocator implements ClientLocator {

	private static final Log LOG = Log.makeLog();

	// Fields

	private final DeviceLogic deviceLogic;

	// Constructors

	public DeviceLocator(DeviceLogic deviceLogic) {
		this.deviceLogic = deviceLogic;
	}

	// Public methods

	@Override
	public boolean clientExists(String id) {
		try {
			DeviceController controller = deviceLogic.findDeviceController(id);
			return controller != null;
		} catch (Exception e) {
			LOG.error(e, "Unable to fetch device identified by '%s'", id);
			return false;
		}
	}
}
