/*
 * Lists the modes a device can be assigned under, each with a display label from getName.
 */
package com.albenex.pss.manager.model;

public enum DeviceAssignmentMode {

	SINGLE("Single Issue"), PERMANENT("Permanent Issue"), ALLOCATED("Permanent Allocation");

	private String name;

	DeviceAssignmentMode(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
