/*
 * Names the Open API spec groups, each carrying a human-readable description.
 */
package com.albenex.pss.manager.webserver;

public enum OpenApiGroup {
	GENERAL("VMEX General API"),
	AGENT("VMEX Agent Protocol");

	private final String description;

	OpenApiGroup(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}
}
