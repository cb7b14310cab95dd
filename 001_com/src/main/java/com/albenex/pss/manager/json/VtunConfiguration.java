/*
 * Holds VTUN tunnel settings as public fields; the password is marked redacted.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.metadata.JsonRedact;

public class VtunConfiguration {
	public boolean enabled;
	
	public String hostname;
	public int port;
	public String session;
	
	@JsonRedact
	public String passwd;
	
	/**
	 * All fields keep their defaults: disabled, port 0, and null strings.
	 */
	public static VtunConfiguration disabled() {
		return new VtunConfiguration();
	}
}
