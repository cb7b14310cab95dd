/*
 * Describes whether and to whom a device is assigned; the two factories build the assigned and
 * unassigned forms.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.TouchAssignEnable;

public class DeviceAssignmentConfigurationAdto {
	public DeviceOperatorAdto operator;
	public Boolean autoReassignEnabled;
	public TouchAssignEnable touchAssign;

	/**
	 * The primitive flag is boxed on assignment, so an assigned configuration never has a null
	 * autoReassignEnabled; operator and touchAssign are stored as given.
	 */
	public static DeviceAssignmentConfigurationAdto Assigned(final DeviceOperatorAdto operator, final boolean autoReassignEnabled, final TouchAssignEnable touchAssign) {
		final DeviceAssignmentConfigurationAdto cfg = new DeviceAssignmentConfigurationAdto();
		cfg.operator = operator;
		cfg.autoReassignEnabled = autoReassignEnabled;
		cfg.touchAssign = touchAssign;
		return cfg;
	}

	/**
	 * Leaves all three fields null, so a null operator marks the unassigned state.
	 */
	public static DeviceAssignmentConfigurationAdto Unassigned() {
		return new DeviceAssignmentConfigurationAdto();
	}
}
