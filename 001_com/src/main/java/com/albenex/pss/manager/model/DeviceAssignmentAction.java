/*
 * Enumerates device assignment actions, each constant carrying the human-readable label that
 * getName returns.
 */
package com.albenex.pss.manager.model;

public enum DeviceAssignmentAction {

	SINGLE("Single Issue Assign"), PERMANENT("Permanent Issue Assign"), ALLOCATE("Allocate"),
	ASSIGN_ALLOCATED("Assign Allocated"), ALLOCATE_AND_ASSIGN("Allocate and Assign");

	private String name;

	DeviceAssignmentAction(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
