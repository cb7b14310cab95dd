/*
 * Three levels of external HTTP client support: OPTIONAL and MANDATORY allow one, and only
 * MANDATORY requires one.
 */
package com.albenex.devAgentComms;

public enum DevAgentExternalHttpClientMode {

	NOT_SUPPORTED,
	OPTIONAL,
	MANDATORY;
	
	public boolean allowsExternalHttpClient() {
		return this != NOT_SUPPORTED;
	}
	
	public boolean requiresExternalHttpClient() {
		return this == MANDATORY;
	}
}
