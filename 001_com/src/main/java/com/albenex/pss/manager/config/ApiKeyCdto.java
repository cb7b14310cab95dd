/*
 * Holds an API key and its secret as two public, mutable fields with no checks.
 */
package com.albenex.pss.manager.config;

public class ApiKeyCdto {

	public String key;
	public String secret;

	public ApiKeyCdto() {
	}

	public ApiKeyCdto(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

}
