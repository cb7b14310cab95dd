/*
 * Serializable pair of an operator name and display name; the no-argument constructor leaves both
 * null, the other sets both at once.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

public class DeviceOperatorAdto implements Serializable {
	private static final long serialVersionUID = 1461541019533297821L;

	public String name;
	public String displayName;

	public DeviceOperatorAdto() {
		super();
	}

	public DeviceOperatorAdto(String initialName, String initialDisplayName) {
		super();
		this.name = initialName;
		this.displayName = initialDisplayName;
	}
}
