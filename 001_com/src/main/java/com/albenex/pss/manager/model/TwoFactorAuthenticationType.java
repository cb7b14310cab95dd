package com.albenex.pss.manager.model;

public enum TwoFactorAuthenticationType {
	MANDATORY("Mandatory"), PER_ROLE("Per_Role"), DISABLED("Disabled");

	private String name;

	TwoFactorAuthenticationType(String name) {
		this.name = name;
	}

	/**
	 * Returns the mixed-case label, e.g. "Per_Role"; name() still gives the constant name
	 * PER_ROLE.
	 */
	@Override
	public String toString() {
		return name;
	}

}
