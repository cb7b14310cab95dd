package com.albenex.devAgent;

/**
 * simple definitions.
 *
 */
public interface DevAgentHttpClientConstants {

	/**
	 * Authentication realm name used by the device agent HTTP client.
	 */
	public final String REALM = "API Login";

	/**
	 * Discard any very long responses
	 */
	public final int MAX_RESPONSE_SIZE = 32*1024;

}
