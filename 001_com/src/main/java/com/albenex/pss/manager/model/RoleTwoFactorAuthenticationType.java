/*
 * Role two-factor settings; toString returns a display word such as Optional rather than the
 * constant name.
 */
package com.albenex.pss.manager.model;

public enum RoleTwoFactorAuthenticationType {

	MANDATORY("Mandatory"),
	OPTIONAL("Optional"),
	DISABLED("Disabled");

	private String name;

	RoleTwoFactorAuthenticationType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}


}
