package com.albenex.pss.manager.model;

/**
 * Chooses which TLS protocol versions secure connections may use.
 */
public enum SecureProtocolPolicy {
	/**
	 * Default behaviour as dictated by the provider
	 */
	PROVIDER_DEFAULT,

	/**
	 * Version 1.3 only
	 */
	TLS_1_3_ONLY;

	public static SecureProtocolPolicy getPreferredPolicy() {
		return TLS_1_3_ONLY;
	}
}
