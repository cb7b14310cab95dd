/*
 * Holds the realm string that HTTP client implementations inherit through the interface.
 */
package com.albenex.devAgent;

public interface DevAgentHttpClientConstants {
	public static final String REALM = "API Login";
}
